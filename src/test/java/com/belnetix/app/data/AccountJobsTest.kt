package com.belnetix.app.data

import com.belnetix.app.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.PanelServer

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val email = "user@mail.example"
    private lateinit var store: SecureStore

    @Before fun setUp() {
        PanelServer.reset()
        store = SecureStore.get(RuntimeEnvironment.getApplication())
        store.clearAccount()
    }

    /**
     * Fails unless the call throws an ApiException, and returns that exception's message for
     * comparison with the user-facing text.
     */
    private suspend fun error(call: suspend () -> Unit) = runCatching { call() }.exceptionOrNull()
        .also { assertTrue("$it", it is ApiException) }?.message

    private suspend fun signIn(planId: Int, days: Int) {
        PanelServer.createAccount(email, "password1")
        PanelServer.grantPlan(email, planId, "青铜", days)
        // Stores the login result so that AccountRefresher sees a signed-in account.
        store.authData = ApiClient.login(email, "password1")
    }

    @Test fun changePassword() = runBlocking<Unit> {
        PanelServer.createAccount(email, "password1")
        val auth = ApiClient.login(email, "password1")
        assertEquals("旧密码有误", error { ApiClient.changePassword(auth, "wrong-old", "password2") })
        ApiClient.changePassword(auth, "password1", "password2")
        // Once the password changes, the old one is rejected with the normal login error.
        assertEquals("邮箱或密码错误", error { ApiClient.login(email, "password1") })
        ApiClient.login(email, "password2")
    }

    @Test fun accountSwitchClearsOnlyAnotherAccountsSubscription() {
        store.email = email; store.authData = "t"; store.planId = 2; store.saveRawConfig("{}")
        // The same address in uppercase counts as the same account, so the plan is kept.
        store.switchAccountIfNeeded(email.uppercase())
        assertEquals(2, store.planId)
        // A different account clears the plan and the raw config but keeps authData.
        store.switchAccountIfNeeded("other@mail.example")
        assertEquals(0, store.planId)
        assertNull(store.loadRawConfig())
        assertEquals("t", store.authData)
    }

    @Test fun refreshStoresSnapshotAndSingboxConfig() = runBlocking {
        signIn(2, 30)
        AccountRefresher.refresh(store)
        assertEquals(2, store.planId)
        assertEquals("青铜", store.planName)
        assertTrue(store.snapshotLoadedAtMs > 0 && store.expiredAtSec > System.currentTimeMillis() / 1000)
        // The stored config equals what the subscribe URL serves as sing-box JSON.
        assertEquals(ApiClient.fetchSingboxConfig(store.subscribeUrl!!, null), store.loadRawConfig())
        assertEquals(AppStrings.get(R.string.retained_note_suffix), AccountRefresher.retainedNote(store))
    }

    @Test fun refreshFallsBackToShareLinks() = runBlocking {
        signIn(3, 30)
        // With sing-box unavailable, the config is built from share links, and the node name and
        // port carry through.
        PanelServer.singboxServed = false
        PanelServer.nodes = listOf("美国·02" to 8443)
        AccountRefresher.refresh(store)
        val config = store.loadRawConfig()!!
        assertEquals(setOf("美国·02"), ConfigBuilder.nodeCountriesOf(config).first.keys)
        assertTrue(config.contains("\"server_port\":8443"))
        // no node in the links either: the sing-box error surfaces and the kept config stays
        PanelServer.nodes = emptyList()
        // With no node in the links either, the 404 from the sing-box request is reported, and the
        // earlier config is not overwritten.
        assertEquals(AppStrings.get(R.string.err_line_config_http_fmt, 404), error { AccountRefresher.refresh(store) })
        assertEquals(config, store.loadRawConfig())
    }

    @Test fun inactivePlanClearsConfigAndNodeAndLoggedOutThrows() = runBlocking {
        // A grant of -1 days creates an expired plan: the membership snapshot is stored, while the
        // config and the selected node are cleared.
        signIn(2, -1)
        store.saveRawConfig("{}")
        store.selectedNodeTag = "香港·01"
        AccountRefresher.refresh(store)
        assertEquals("青铜", store.planName)
        assertTrue(store.hasMembershipSnapshot)
        assertNull(store.loadRawConfig())
        assertNull(store.selectedNodeTag)
        assertEquals("", AccountRefresher.retainedNote(store))
        store.clearAccount()
        assertEquals(AppStrings.get(R.string.err_not_logged_in), error { AccountRefresher.refresh(store) })
        // Only two API calls were made, the login and getSubscribe; an inactive plan triggers no
        // config fetch, and a logged-out refresh makes no request.
        assertEquals(2, PanelServer.apiRequestCount()) // login and getSubscribe: no config fetch
    }

    @Test fun apiErrorsReachTheUser() = runBlocking {
        // 422 carries message and errors: message wins
        assertEquals("提交的数据无效", error { ApiClient.register("not-an-email", "short", null, null) })
        PanelServer.outage = 502 // HTML page
        // An HTML error page yields the generic abnormal-server text with the status code.
        assertEquals(AppStrings.get(R.string.err_server_abnormal_fmt, 502), error { ApiClient.login(email, "password1") })
        PanelServer.outage = 429 // JSON without message or errors
        // JSON without a message or errors falls back to a text specific to each call, for example
        // the login and comm-config formats with 429.
        assertEquals(AppStrings.get(R.string.err_login_failed_fmt, 429), error { ApiClient.login(email, "password1") })
        assertEquals(AppStrings.get(R.string.err_comm_config_fmt, 429), error { ApiClient.fetchCommConfig() })
    }
}
