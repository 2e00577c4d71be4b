package com.belnetix.app.ui

import android.content.Context
import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.text.format.Formatter
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.belnetix.app.R
import com.belnetix.app.core.CoreEvents
import com.belnetix.app.core.CoreProvider
import com.belnetix.app.core.CoreState
import com.belnetix.app.core.CoreStatus
import com.belnetix.app.data.AccountRefresher
import com.belnetix.app.data.ApiClient
import com.belnetix.app.data.ApiException
import com.belnetix.app.data.AppLocale
import com.belnetix.app.data.ConfigBuilder
import com.belnetix.app.data.LanguageResolver
import com.belnetix.app.data.PlanState
import com.belnetix.app.data.PurchasePricing
import com.belnetix.app.data.RuleSetStore
import com.belnetix.app.data.SecureStore
import com.belnetix.app.data.StartTrace
import com.belnetix.app.data.UpdateGate
import com.belnetix.app.data.UsernameMapping
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * 启动页：登录 / 登出、状态（账号、套餐、流量、隧道）、连接 / 断开、购买、检查更新；
 * 菜单：注册、改密、刷新账户、语言、模式、线路、精简配置、启动日志。
 */
class MainActivity : AppCompatActivity() {

    private lateinit var accountField: EditText
    private lateinit var passwordField: EditText
    private lateinit var loginButton: Button
    private lateinit var statusText: TextView
    private lateinit var connectButton: Button

    /** 创建时的生效语言；回到前台时语言已变则重建。 */
    private var createdTag = ""

    /** 核心状态可能从任意线程投递，切回主线程刷新。 */
    private val coreListener: (CoreStatus) -> Unit = { runOnUiThread { render() } }

    private val vpnConsent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) startTunnel() else toast(getString(R.string.main_vpn_denied))
    }

    private val notifPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLocale.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        createdTag = AppLocale.effectiveTag(this)
        setContentView(R.layout.activity_main)
        accountField = findViewById(R.id.mainAccount)
        passwordField = findViewById(R.id.mainPassword)
        loginButton = findViewById(R.id.mainLoginButton)
        statusText = findViewById(R.id.mainStatus)
        connectButton = findViewById(R.id.mainConnectButton)
        loginButton.setOnClickListener { onLoginClicked() }
        connectButton.setOnClickListener { onConnectClicked() }
        findViewById<Button>(R.id.mainBuyButton).setOnClickListener { showOffers() }
        findViewById<Button>(R.id.mainUpdateButton).setOnClickListener {
            UpdateGate.manualCheck(this) { r ->
                when (r) {
                    UpdateGate.ManualResult.UP_TO_DATE -> toast(getString(R.string.update_up_to_date))
                    UpdateGate.ManualResult.FAILED -> toast(getString(R.string.update_check_failed))
                    UpdateGate.ManualResult.PROMPT -> Unit
                }
            }
        }
        supportFragmentManager.setFragmentResultListener(CashierSheet.RESULT_KEY, this) { _, result ->
            if (result.getBoolean(CashierSheet.RESULT_PROVISIONED)) render()
        }
        CoreEvents.addListener(coreListener)
        render()

        val store = SecureStore.get(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !store.notifPermissionAsked) {
            store.notifPermissionAsked = true
            val perm = android.Manifest.permission.POST_NOTIFICATIONS
            if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) notifPermission.launch(perm)
        }
        UpdateGate.maybeAutoCheck(this)
    }

    override fun onResume() {
        super.onResume()
        if (AppLocale.recreateIfLanguageChanged(this, createdTag)) return
        render()
    }

    override fun onDestroy() {
        CoreEvents.removeListener(coreListener)
        super.onDestroy()
    }

    /** 状态文本：账号、套餐、隧道状态（节点、消息或提示）。 */
    private fun render() {
        val store = SecureStore.get(this)
        val account = UsernameMapping.displayAccount(store.email) ?: getString(R.string.main_not_logged_in)
        val plan = when (store.planState()) {
            PlanState.NONE -> getString(R.string.main_plan_none)
            PlanState.EXPIRED -> getString(R.string.main_plan_expired)
            PlanState.ACTIVE -> getString(
                R.string.main_plan_active_fmt,
                store.planName.orEmpty(),
                // expiredAtSec 0 = 无到期日。
                if (store.expiredAtSec <= 0) getString(R.string.main_plan_no_expiry)
                else SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(store.expiredAtSec * 1000)),
            ) + "\n" + getString(
                R.string.main_traffic_fmt,
                Formatter.formatFileSize(this, store.usedBytes),
                Formatter.formatFileSize(this, store.totalBytes),
            ) + (if (store.deviceLimit > 0) getString(R.string.main_device_limit_fmt, store.deviceLimit) else "")
        }
        val st = CoreEvents.status
        val state = getString(
            when (st.state) {
                CoreState.DISCONNECTED -> R.string.main_state_disconnected
                CoreState.CONNECTING -> R.string.main_state_connecting
                CoreState.CONNECTED -> R.string.main_state_connected
                CoreState.DISCONNECTING -> R.string.main_state_disconnecting
                CoreState.ERROR -> R.string.main_state_error
            },
        )
        statusText.text = buildString {
            append(getString(R.string.main_account_fmt, account)).append('\n')
            append(plan).append('\n')
            append(getString(R.string.main_state_fmt, state))
            st.nodeName?.let { append(" · ").append(it) }
            (st.message ?: st.notice)?.let { append('\n').append(it) }
        }
        loginButton.setText(if (store.authData != null) R.string.main_logout else R.string.main_login)
        connectButton.setText(if (tunnelRunning()) R.string.main_disconnect else R.string.main_connect)
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /** 账户项随登录状态显示；精简配置勾选跟随设置。 */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val store = SecureStore.get(this)
        val loggedIn = store.authData != null
        menu.findItem(R.id.menuRegister).isVisible = !loggedIn
        menu.findItem(R.id.menuChangePassword).isVisible = loggedIn
        menu.findItem(R.id.menuRefresh).isVisible = loggedIn
        menu.findItem(R.id.menuMinimalConfig).isChecked = store.diagMinimalConfig
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val store = SecureStore.get(this)
        when (item.itemId) {
            R.id.menuRegister -> showRegister()
            R.id.menuChangePassword -> showChangePassword()
            R.id.menuRefresh -> lifecycleScope.launch {
                refreshAccount(store)
                render()
            }
            R.id.menuLanguage -> {
                val tags = LanguageResolver.CHOICES
                val labels = tags.map { if (it == LanguageResolver.CHOICE_SYSTEM) getString(R.string.lang_system) else AppLocale.nativeName(it) }
                chooseOne(R.string.menu_language, labels, tags.indexOf(AppLocale.choice(this))) {
                    AppLocale.setChoice(this, tags[it])
                    AppLocale.recreateIfLanguageChanged(this, createdTag)
                }
            }
            R.id.menuMode -> {
                val modes = listOf(SecureStore.MODE_FAST, SecureStore.MODE_SAFE)
                val labels = listOf(getString(R.string.mode_fast), getString(R.string.mode_safe))
                chooseOne(R.string.menu_mode, labels, modes.indexOf(store.mode)) { store.mode = modes[it] }
            }
            R.id.menuLine -> {
                val raw = store.loadRawConfig()
                if (raw == null) {
                    toast(getString(R.string.main_err_login_first))
                    return true
                }
                // null = 自动；其余为缓存配置里的节点，按配置顺序。
                val tags = listOf<String?>(null) + ConfigBuilder.nodeCountriesOf(raw).first.keys
                val labels = tags.map { it ?: getString(R.string.line_auto) }
                chooseOne(R.string.menu_line, labels, tags.indexOf(store.selectedNodeTag)) {
                    store.selectedNodeTag = tags[it]
                }
            }
            R.id.menuMinimalConfig -> {
                store.diagMinimalConfig = !store.diagMinimalConfig
                item.isChecked = store.diagMinimalConfig
            }
            R.id.menuStartLog -> AlertDialog.Builder(this)
                .setTitle(R.string.menu_start_log)
                .setMessage(StartTrace.readLog(this))
                .setPositiveButton(R.string.log_clear) { _, _ -> StartTrace.clear(this) }
                .setNegativeButton(R.string.log_close, null)
                .show()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** 单选对话框：选中即关闭并回调下标。 */
    private fun chooseOne(title: Int, labels: List<String>, checked: Int, onPick: (Int) -> Unit) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, which ->
                dialog.dismiss()
                onPick(which)
            }
            .show()
    }

    private fun tunnelRunning(): Boolean =
        CoreEvents.status.state == CoreState.CONNECTED || CoreEvents.status.state == CoreState.CONNECTING

    private fun onLoginClicked() {
        val store = SecureStore.get(this)
        if (store.authData != null) {
            // 登出：先停隧道，再清账户。
            if (tunnelRunning()) CoreProvider.get(this).stop(this)
            store.clearAccount()
            render()
            return
        }
        val id = loginIdentifier(accountField.text.toString()) ?: return
        val password = passwordField.text.toString()
        signIn(id) { ApiClient.login(id, password) }
    }

    /** 校验账号输入并解析成后端标识；用户名不合法时提示并返回 null。 */
    private fun loginIdentifier(text: String): String? {
        val input = text.trim()
        if (!input.contains('@') && !UsernameMapping.isValidUsername(input)) {
            toast(getString(R.string.main_err_username))
            return null
        }
        return UsernameMapping.resolveLoginIdentifier(input)
    }

    /** 用 [auth] 取得 auth_data 后切换账户、保存并刷新（登录与注册共用）。 */
    private fun signIn(id: String, auth: suspend () -> String) {
        val store = SecureStore.get(this)
        loginButton.isEnabled = false
        lifecycleScope.launch {
            try {
                val authData = auth()
                store.switchAccountIfNeeded(id)
                store.email = id
                store.authData = authData
                refreshAccount(store)
            } catch (e: ApiException) {
                toast(e.message.orEmpty())
            } finally {
                loginButton.isEnabled = true
                render()
            }
        }
    }

    /** 刷新账户；失败时提示，已有缓存配置则附上保留说明。 */
    private suspend fun refreshAccount(store: SecureStore) {
        try {
            AccountRefresher.refresh(store)
        } catch (e: ApiException) {
            toast(e.message.orEmpty() + AccountRefresher.retainedNote(store))
        }
    }

    /** 注册：按面板设置决定是否需要邮箱验证码；成功后同登录一样继续。 */
    private fun showRegister() {
        lifecycleScope.launch {
            val emailVerify = try {
                ApiClient.fetchCommConfig().isEmailVerify
            } catch (e: ApiException) {
                toast(e.message.orEmpty())
                return@launch
            }
            val form = layoutInflater.inflate(R.layout.dialog_register, null)
            val account = form.findViewById<EditText>(R.id.registerAccount)
            val password = form.findViewById<EditText>(R.id.registerPassword)
            val invite = form.findViewById<EditText>(R.id.registerInvite)
            val code = form.findViewById<EditText>(R.id.registerEmailCode)
            val send = form.findViewById<Button>(R.id.registerSendCode)
            code.visibility = if (emailVerify) View.VISIBLE else View.GONE
            send.visibility = code.visibility
            send.setOnClickListener {
                val id = loginIdentifier(account.text.toString()) ?: return@setOnClickListener
                callApi(R.string.register_code_sent) { ApiClient.sendEmailVerify(id) }
            }
            AlertDialog.Builder(this@MainActivity)
                .setTitle(R.string.menu_register)
                .setView(form)
                .setPositiveButton(R.string.menu_register) { _, _ ->
                    val id = loginIdentifier(account.text.toString()) ?: return@setPositiveButton
                    val pw = password.text.toString()
                    // 隐藏的验证码框为空，空码不提交；注册未带回 auth_data 时再登录。
                    signIn(id) { ApiClient.register(id, pw, invite.text.toString(), code.text.toString()) ?: ApiClient.login(id, pw) }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        }
    }

    private fun showChangePassword() {
        val form = layoutInflater.inflate(R.layout.dialog_password, null)
        AlertDialog.Builder(this)
            .setTitle(R.string.menu_change_password)
            .setView(form)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val auth = SecureStore.get(this).authData ?: return@setPositiveButton
                val old = form.findViewById<EditText>(R.id.passwordOld).text.toString()
                val new = form.findViewById<EditText>(R.id.passwordNew).text.toString()
                callApi(R.string.password_changed) { ApiClient.changePassword(auth, old, new) }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /** 后台调用面板接口：成功提示 [doneText]，失败提示服务端消息。 */
    private fun callApi(doneText: Int, call: suspend () -> Unit) {
        lifecycleScope.launch {
            try {
                call()
                toast(getString(doneText))
            } catch (e: ApiException) {
                toast(e.message.orEmpty())
            }
        }
    }

    private fun onConnectClicked() {
        val gateway = CoreProvider.get(this)
        if (tunnelRunning()) {
            gateway.stop(this)
            return
        }
        if (SecureStore.get(this).loadRawConfig() == null) {
            toast(getString(R.string.main_err_login_first))
            return
        }
        if (!gateway.isAvailable) {
            toast(gateway.unavailableReason.orEmpty())
            return
        }
        // null = 已授权；否则先请求 VPN 授权，同意后再启动。
        val consent = VpnService.prepare(this)
        if (consent != null) vpnConsent.launch(consent) else startTunnel()
    }

    /** 按设置生成运行配置并启动网关。 */
    private fun startTunnel() {
        val store = SecureStore.get(this)
        val raw = store.loadRawConfig() ?: return
        val node = store.effectiveNodeTag()
        val (config, nodeName) = try {
            if (store.diagMinimalConfig) {
                ConfigBuilder.prepareMinimal(raw, node)
            } else {
                ConfigBuilder.prepare(raw, store.effectiveMode(), node, RuleSetStore.ensureDir(this)) to
                    (node ?: ConfigBuilder.URLTEST_TAG)
            }
        } catch (e: Exception) {
            toast(getString(R.string.main_err_config))
            return
        }
        CoreProvider.get(this).start(this, config, nodeName)
    }

    /** 两档全部周期的报价列表；选中后打开收银台抽屉。 */
    private fun showOffers() {
        val items = listOf(PurchasePricing.PLAN_BRONZE, PurchasePricing.PLAN_PLATINUM).flatMap { plan ->
            PurchasePricing.offers(plan).map { plan to it }
        }
        val labels = items.map { (plan, offer) ->
            val discount = PurchasePricing.discountPercentUsd(plan, PurchasePricing.offers(plan), offer)
            getString(
                R.string.buy_item_fmt,
                getString(if (plan == PurchasePricing.PLAN_PLATINUM) R.string.buy_plan_platinum else R.string.buy_plan_bronze),
                getString(
                    when (offer.periodKey) {
                        "weekly" -> R.string.buy_period_weekly
                        "quarterly" -> R.string.buy_period_quarterly
                        "yearly" -> R.string.buy_period_yearly
                        else -> R.string.buy_period_monthly
                    },
                ),
                PurchasePricing.displayPriceText(plan, offer),
            ) + if (discount > 0) getString(R.string.buy_discount_fmt, discount) else ""
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.buy_title)
            .setItems(labels.toTypedArray()) { _, which ->
                val (plan, offer) = items[which]
                CashierSheet.newInstance(plan, offer.periodKey).show(supportFragmentManager, "cashier")
            }
            .show()
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }
}
