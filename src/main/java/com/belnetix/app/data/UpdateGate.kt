/*
 * Runs the app's update check. Automatic checks pass a once-per-process flag and a due-time test,
 * while manual checks go straight in, and both use runCheck. runCheck holds one shared in-flight
 * flag and launches a main-dispatcher coroutine. That coroutine fetches the remote manifest,
 * records the check time in UpdateStore, and lets decideUpdate choose whether to open
 * UpdateActivity. Manual callers get a ManualResult, while automatic checks stay silent on failure
 * or when up to date.
 */
package com.belnetix.app.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import com.belnetix.app.ui.UpdateActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 更新检查对外入口。
 *
 *   - [maybeAutoCheck]：每个进程只处理一次，到期（autoCheckDue）后才真正检查。
 *   - [manualCheck]：忽略门槛与暂缓，回报结果给调用方做提示。
 *
 * 两者最终都经由 UpdateActivity 展示弹窗；自动检查拉取失败时静默。
 */
object UpdateGate {

    const val UA = "SampleClient-Android/0.1"

    /** 手动检查的结果，供调用方给用户即时反馈。 */
    enum class ManualResult { UP_TO_DATE, PROMPT, FAILED }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later checks, and
     * Dispatchers.Main runs callbacks and startActivity on the UI thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /** 进程级节流：自动检查每个进程只处理一次（跨 Activity 实例也保持一次）。 */
    @Volatile private var autoHandledThisProcess = false

    /** 在飞请求锁：手动/自动共用，避免并发重复请求与多次 launch(UpdateActivity)。 */
    @Volatile private var fetchInFlight = false

    /** 当前安装的 versionCode；拉不到返回 0。 */
    fun installedCode(context: Context): Int = try {
        val pi = context.packageManager.getPackageInfo(context.packageName, 0)
        // On API 28 and later the long version code is read and narrowed with toInt, and older
        // releases only offer the deprecated int field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode.toInt()
        else @Suppress("DEPRECATION") pi.versionCode
    } catch (e: Throwable) { 0 }

    /** 当前安装的 versionName；拉不到返回空串。 */
    fun installedName(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (e: Throwable) { "" }

    /** 进程内首次调用时处理：到期后检查并（按需）弹窗。 */
    fun maybeAutoCheck(activity: Activity) {
        if (autoHandledThisProcess) return
        // The flag is set before the due test, so a first call that finds the check not yet due
        // still blocks every later automatic attempt in this process.
        autoHandledThisProcess = true
        val store = UpdateStore.get(activity)
        if (!autoCheckDue(store.lastCheckMs, System.currentTimeMillis())) return
        runCheck(activity, manual = false, onManualResult = null)
    }

    /**
     * 手动检查：忽略门槛与暂缓；有可用更新即弹窗，回报结果给调用方做提示。
     * 同样遵守 fetchInFlight 单飞：在飞时直接回 FAILED，不并发、不多弹窗。
     */
    fun manualCheck(activity: Activity, onResult: (ManualResult) -> Unit) {
        runCheck(activity, manual = true, onManualResult = onResult)
    }

    /**
     * 共用检查流水线：单飞拉取 manifest → 决策 → 弹窗/回报。
     * 单飞锁在此统一管理，手动/自动互斥，保证一次只有一个请求、至多弹一个 UpdateActivity。
     */
    private fun runCheck(
        activity: Activity,
        manual: Boolean,
        onManualResult: ((ManualResult) -> Unit)?,
    ) {
        // A call arriving while a fetch is pending stops here, and an automatic one is dropped
        // without any notice.
        if (fetchInFlight) {
            // 手动触发而在途：明确回报失败，避免调用方按钮卡住无反馈。
            if (manual) onManualResult?.invoke(ManualResult.FAILED)
            return
        }
        fetchInFlight = true
        // The coroutine keeps only the application context so it does not hold the activity, which
        // is why openPrompt must add FLAG_ACTIVITY_NEW_TASK.
        val ctx: Context = activity.applicationContext
        scope.launch {
            try {
                val manifest = fetchManifest()
                if (manifest == null) {
                    if (manual) onManualResult?.invoke(ManualResult.FAILED)
                    return@launch
                }
                val store = UpdateStore.get(ctx)
                val now = System.currentTimeMillis()
                // The check time is stored only after a manifest arrives, so a failed fetch leaves
                // lastCheckMs, and thus the next autoCheckDue result, unchanged.
                store.lastCheckMs = now
                when (decideUpdate(installedCode(ctx), manifest, store.bucket)) {
                    // 自动检查在已最新时不做任何反馈；手动则回报给调用方。
                    UpdateDecision.UP_TO_DATE -> {
                        if (manual) onManualResult?.invoke(ManualResult.UP_TO_DATE)
                    }
                    // A forced prompt ignores the snooze deadline in both modes.
                    UpdateDecision.FORCED -> {
                        openPrompt(ctx, manifest, forced = true)
                        if (manual) onManualResult?.invoke(ManualResult.PROMPT)
                    }
                    UpdateDecision.OPTIONAL -> {
                        // 暂缓仅作用于自动检查；手动检查照常弹窗。
                        if (manual || !promptSnoozed(store.snoozeUntilMs, now)) {
                            openPrompt(ctx, manifest, forced = false)
                            if (manual) onManualResult?.invoke(ManualResult.PROMPT)
                        }
                    }
                }
            } finally {
                // Clearing in finally also covers the early return and any exception from
                // decideUpdate or openPrompt, so the flag cannot stay stuck.
                fetchInFlight = false
            }
        }
    }

    /** 拉取远程清单；网络失败 / 非 200 / 解析不出时返回 null（调用方静默）。 */
    private suspend fun fetchManifest(): VersionManifest? {
        return try {
            val (code, body) = EntryTransport.execute(
                "GET",
                "https://updates.example/$MANIFEST_PATH",
                null,
                UA,
                null,
            )
            // Only status 200 is parsed, and any exception from the transport or from
            // parseManifest is turned into null by the catch below.
            if (code != 200) null else parseManifest(body)
        } catch (e: Exception) {
            null
        }
    }

    private fun openPrompt(ctx: Context, m: VersionManifest, forced: Boolean) {
        val intent = Intent(ctx, UpdateActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            // Only the forced flag, name, notes, URL and hash go to UpdateActivity; the codes,
            // rollout percent and halt flag are not passed.
            putExtra(UpdateActivity.EXTRA_FORCED, forced)
            putExtra(UpdateActivity.EXTRA_LATEST_NAME, m.latestName)
            putExtra(UpdateActivity.EXTRA_NOTES, m.notes)
            putExtra(UpdateActivity.EXTRA_URL, m.updateUrl)
            putExtra(UpdateActivity.EXTRA_SHA256, m.apkSha256)
        }
        ctx.startActivity(intent)
    }
}
