/*
 * Shows a bottom sheet whose embedded WebView loads a checkout page for the plan and period passed
 * as arguments. It decides whether the purchase went through only from stored account data after a
 * refresh. onViewCreated snapshots the stored plan and expiry, wires the WebView callbacks and the
 * retry button to checkProvisioning, and loads the URL. onStart sizes the sheet. checkProvisioning
 * locks the sheet and refreshes on the view lifecycle scope. It then compares the result with the
 * snapshot and either posts a fragment result and dismisses, or unlocks the sheet and shows a
 * message.
 */
package com.belnetix.app.ui

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.belnetix.app.R
import com.belnetix.app.data.AccountRefresher
import com.belnetix.app.data.CashierNav
import com.belnetix.app.data.PurchasePricing
import com.belnetix.app.data.SecureStore
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import kotlinx.coroutines.launch

/**
 * 嵌入式收银台底部抽屉：用 [CashierWeb] 在 App 内加载 [CashierNav] 给出的收银台页。
 *
 * 成功判定以 [AccountRefresher] 刷新后的 [SecureStore] 为准：planId 命中目标档（3 铂金 / 2 青铜）、
 * 未过期，且较打开时到期延长或档位变化，才判开通。收银台回报的状态只用于未确认时的提示文案。
 *
 * 抽屉高度按屏高（dp）选择占比：屏高 < [SMALL_SCREEN_MAX_DP] dp 用 [SMALL_SCREEN_FRACTION]，
 * 否则用 [SHEET_FRACTION]；最大高度为 [SHEET_MAX_FRACTION]（不低于展开高度）。WebView 随抽屉销毁。
 */
class CashierSheet : BottomSheetDialogFragment() {

    private var webView: WebView? = null
    /**
     * Null until onStart assigns it, so before then setLocked changes only the dialog's cancel
     * flags and cannot block dragging.
     */
    private var behavior: BottomSheetBehavior<View>? = null

    /** 对账期间锁定抽屉：拖拽禁用 + 点外/返回键不可关闭。 */
    private fun setLocked(locked: Boolean) {
        behavior?.isDraggable = !locked
        dialog?.setCanceledOnTouchOutside(!locked)
        // isCancelable blocks the back key and outside taps together, while the touch-outside flag
        // covers only taps; both are flipped so unlocking restores each.
        isCancelable = !locked
    }

    override fun getTheme(): Int = R.style.Theme_DianLian_Sheet

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(R.layout.fragment_cashier_sheet, container, false)

    // 打开时快照 planId/expiredAt，对账时比对：到期延长或档位变化才算开通。
    private var planIdBefore = 0
    private var expiryBefore = 0L
    /**
     * Keeps only one check in flight; reset as soon as the refresh finishes, whatever its outcome.
     */
    private var checking = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // requireArguments throws when no bundle was set, so the sheet must be built through
        // newInstance; missing keys fall back to the bronze plan and a monthly period.
        val planKey = requireArguments().getString(ARG_PLAN) ?: PurchasePricing.PLAN_BRONZE
        val periodKey = requireArguments().getString(ARG_PERIOD) ?: "monthly"
        val store = SecureStore.get(requireContext())
        // The baseline is taken again each time the view is created, so a recreated view compares
        // against the values stored at that moment.
        planIdBefore = store.planId
        expiryBefore = store.expiredAtSec

        val errOverlay: TextView = view.findViewById(R.id.cashierError)
        val statusRow: LinearLayout = view.findViewById(R.id.cashierStatus)
        val statusText: TextView = view.findViewById(R.id.cashierStatusText)
        val successIcon: View = view.findViewById(R.id.cashierSuccess)

        // [重新确认]：手动重试对账，不带收银台回报的状态。
        view.findViewById<View>(R.id.cashierRetryButton).setOnClickListener {
            // Passing null makes a failed check show the generic unconfirmed text.
            checkProvisioning(null, statusRow, statusText, successIcon)
        }

        val wv: WebView = view.findViewById(R.id.cashierWebView)
        webView = wv
        CashierWeb.attach(
            webView = wv,
            onHashEcho = { declared ->
                // 收银台回报状态 → 立即对账刷新（仍以 SecureStore 为准）。
                checkProvisioning(declared, statusRow, statusText, successIcon)
            },
            // 用户开始支付交互 → 锁定抽屉：拖拽 + 点外均不可关闭。
            onInteractionLocked = { setLocked(true) },
            // 加载失败时显示错误提示。
            onPageFailed = { errOverlay.visibility = View.VISIBLE },
        )
        // Loading starts only after attach, so the callbacks are in place before any page event
        // can fire.
        wv.loadUrl(CashierNav.cashierUrl(planKey, periodKey))
    }

    // 固定展开高度（屏高按密度折算为 dp 选择占比）；peekHeight 与展开高度一致，
    // skipCollapsed 禁止停在中间态；最大高度取 88% 与展开高度中的较大者。
    override fun onStart() {
        super.onStart()
        val sheetDialog = dialog as? BottomSheetDialog ?: return
        val sheet = sheetDialog.findViewById<View>(
            com.google.android.material.R.id.design_bottom_sheet,
        ) ?: return
        val metrics = resources.displayMetrics
        val h = metrics.heightPixels
        // Example: 2000 px at density 3.0 gives 666 dp, which is not small, so the fraction is
        // 0.85, the target is 1700 px and maxHeight is 1760. At 1800 px and density 3.0 the height
        // is 600 dp, the fraction is 0.96 and the target is 1728; 0.88 gives only 1584, so maxOf
        // keeps maxHeight at 1728.
        val heightDp = (h / metrics.density).toInt()
        val frac = sheetFraction(heightDp)
        val target = (h * frac).toInt()
        sheet.layoutParams.height = target
        val sheetBehavior = BottomSheetBehavior.from(sheet)
        sheetBehavior.peekHeight = target
        sheetBehavior.maxHeight = maxOf((h * SHEET_MAX_FRACTION).toInt(), target)
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
        sheetBehavior.skipCollapsed = true
        behavior = sheetBehavior
    }

    override fun onDestroyView() {
        // The WebView is destroyed before super so it is released while the view it belongs to
        // still exists.
        webView?.destroy()
        webView = null
        super.onDestroyView()
    }

    /**
     * 前台对账：经 [AccountRefresher] 刷新后比对 [SecureStore]，planId 命中目标档、未过期，
     * 且较打开时到期延长或档位变化，才视为开通成功。
     *
     * [declaredState] 为收银台回报的状态，永不当作已开通结论，仅决定未确认时的提示文案。
     */
    private fun checkProvisioning(
        declaredState: String?,
        statusRow: LinearLayout,
        statusText: TextView,
        successIcon: View,
    ) {
        // A hash echo or retry tap that arrives during a running check is dropped, along with its
        // declared state.
        if (checking) return
        checking = true
        // 对账期间锁定抽屉；未确认时再释放。
        setLocked(true)
        statusRow.visibility = View.VISIBLE
        statusText.setText(R.string.cashier_checking_text)
        // 对账期间隐藏重试按钮，未确认时再露出。
        view?.findViewById<View>(R.id.cashierRetryButton)?.visibility = View.GONE

        val store = SecureStore.get(requireContext())
        // Any plan key other than platinum, including a missing one, targets plan id 2.
        val wantPlan = if (requireArguments().getString(ARG_PLAN) == PurchasePricing.PLAN_PLATINUM) 3 else 2

        viewLifecycleOwner.lifecycleScope.launch {
            // Any exception from the refresh makes ok false, so upgraded is false even if the
            // stored values already match.
            val ok = runCatching { AccountRefresher.refresh(store) }.isSuccess
            val nowSec = System.currentTimeMillis() / 1000
            // Example: with a baseline of plan 2 and expiry 1000, a refresh to plan 2 with expiry
            // 5000 at now 3000 counts as upgraded. If plan and expiry are unchanged, it does not
            // count.
            val upgraded = ok &&
                store.planId == wantPlan &&
                store.expiredAtSec > nowSec &&
                (store.expiredAtSec > expiryBefore || store.planId != planIdBefore)
            // Cleared before the isAdded check, so a detached sheet does not leave the flag stuck.
            checking = false
            if (!isAdded) return@launch
            if (upgraded) {
                // 开通成功：短暂显示成功标记后把结果返回宿主并关闭。
                successIcon.visibility = View.VISIBLE
                statusRow.visibility = View.GONE
                // The sheet stays locked through the flash; isAdded is checked again because the
                // sheet may have been removed during the delay.
                successIcon.postDelayed({
                    if (!isAdded) return@postDelayed
                    parentFragmentManager.setFragmentResult(
                        RESULT_KEY,
                        bundleOf(RESULT_PROVISIONED to true),
                    )
                    dismiss()
                }, SUCCESS_FLASH_MS)
            } else {
                // 未确认：不开通；释放锁定，按回报状态提示并露出重试按钮。
                setLocked(false)
                // Matching is exact and case-sensitive; any other value, including null, gets the
                // unconfirmed text.
                statusText.setText(
                    when (declaredState) {
                        "cancel", "canceled", "cancelled" -> R.string.cashier_state_canceled
                        "failed", "fail", "error" -> R.string.cashier_state_failed
                        else -> R.string.cashier_state_unconfirmed
                    },
                )
                view?.findViewById<View>(R.id.cashierRetryButton)?.visibility = View.VISIBLE
            }
        }
    }

    companion object {
        private const val ARG_PLAN = "plan"
        private const val ARG_PERIOD = "period"

        // 开通成功后返回宿主的 FragmentResult。
        const val RESULT_KEY = "cashier_sheet_result"
        const val RESULT_PROVISIONED = "provisioned"
        /**
         * Milliseconds the success mark stays visible before the result is posted and the sheet
         * dismisses.
         */
        const val SUCCESS_FLASH_MS = 700L

        const val SHEET_FRACTION = 0.85        // 标准屏展开占比
        const val SMALL_SCREEN_FRACTION = 0.96 // 小屏（屏高 < 阈值 dp）展开占比
        const val SHEET_MAX_FRACTION = 0.88    // 最大高度占比（不低于展开高度）
        const val SMALL_SCREEN_MAX_DP = 640    // 小屏阈值（屏高 dp）
        /**
         * 按屏高（dp）返回抽屉展开占比：
         *   - 屏高 < [SMALL_SCREEN_MAX_DP] dp：[SMALL_SCREEN_FRACTION]
         *   - 其余：[SHEET_FRACTION]
         */
        fun sheetFraction(screenHeightDp: Int): Double =
            if (screenHeightDp < SMALL_SCREEN_MAX_DP) SMALL_SCREEN_FRACTION else SHEET_FRACTION

        /**
         * Sets the only arguments that onViewCreated and checkProvisioning read.
         */
        fun newInstance(planKey: String, periodKey: String) = CashierSheet().apply {
            arguments = bundleOf(ARG_PLAN to planKey, ARG_PERIOD to periodKey)
        }
    }
}
