/*
 * Drives MainActivity under Robolectric against the standin PanelServer. The top-level helpers are
 * also used by the other ui tests in this package. They open the launcher logged out with the
 * update check marked fresh, fill and submit the login form, read the status text, and create an
 * account and log it in. The tests check that a refused username sends no request, run a full log
 * in, connect and log out cycle, and check that a new language choice re-renders the screen.
 */
package com.belnetix.app.ui

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.belnetix.app.R
import com.belnetix.app.awaitUntil
import com.belnetix.app.core.CoreEvents
import com.belnetix.app.core.CoreState
import com.belnetix.app.data.AppLocale
import com.belnetix.app.data.SecureStore
import com.belnetix.app.data.UpdateStore
import com.belnetix.app.service.DianVpnService
import com.belnetix.app.service.TunBuilderShadow
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import standin.PanelServer

/** Opens the launcher logged out, with the auto update check not due (no fetch outlives a test). */
internal fun openMain() = RuntimeEnvironment.getApplication().let {
    // Stamping the last check as now keeps autoCheckDue false, so opening the screen starts no
    // update fetch.
    UpdateStore.get(it).lastCheckMs = System.currentTimeMillis()
    // Each test then starts logged out, whatever an earlier test stored.
    SecureStore.get(it).clearAccount()
    Robolectric.buildActivity(MainActivity::class.java).setup()
}

internal fun MainActivity.logIn(user: String, password: String) {
    findViewById<EditText>(R.id.mainAccount).setText(user)
    findViewById<EditText>(R.id.mainPassword).setText(password)
    findViewById<Button>(R.id.mainLoginButton).performClick()
}

internal fun MainActivity.status() = findViewById<TextView>(R.id.mainStatus).text.toString()

/** Logs [user] in through the launcher (Platinum first if asked) and waits until the account shows. */
internal fun loggedIn(user: String, platinum: Boolean = false): MainActivity {
    PanelServer.createAccount("$user@users.example", "pw123456")
    if (platinum) PanelServer.grantPlan("$user@users.example", 3, "Platinum", 30)
    val a = openMain().get()
    a.logIn(user, "pw123456")
    // Waits for both the user name in the status and an enabled login button before the activity
    // is handed back.
    assertTrue(awaitUntil { user in a.status() && a.findViewById<Button>(R.id.mainLoginButton).isEnabled })
    return a
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun refusedUsernameSendsNothing() {
        PanelServer.reset()
        val a = openMain().get()
        // a! fails the local username check, so the panel request count stays 0 and only the error
        // toast appears.
        a.logIn("a!", "secret")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, PanelServer.apiRequestCount())
        assertEquals(a.getString(R.string.main_err_username), ShadowToast.getTextOfLatestToast())
    }

    @Test
    @Config(shadows = [TunBuilderShadow::class])
    fun loginConnectLogout() {
        PanelServer.reset()
        // The listening socket's port becomes the only node the panel hands out, so the connect
        // has something to reach.
        ServerSocket(0, 8, InetAddress.getLoopbackAddress()).use { node ->
            PanelServer.nodes = listOf("香港·01" to node.localPort)
            PanelServer.createAccount("alice@users.example", "pw123456")
            PanelServer.grantPlan("alice@users.example", 2, "Bronze", 30)
            val a = openMain().get()
            // The login uses Alice while the account is alice, and the status is then expected to
            // show the lower-case name.
            a.logIn("Alice", "pw123456")
            assertTrue(awaitUntil { "Bronze" in a.status() && "alice" in a.status() })

            ShadowVpnService.setPrepareResult(null)
            // The click only queues a start intent, and the test builds the service from that
            // intent to run the tunnel.
            a.findViewById<Button>(R.id.mainConnectButton).performClick()
            val svc = Robolectric.buildService(DianVpnService::class.java, shadowOf(app).nextStartedService)
                .create().startCommand(0, 1)
            assertTrue(awaitUntil { CoreEvents.status.state == CoreState.CONNECTED })
            assertTrue(awaitUntil { a.getString(R.string.main_state_connected) in a.status() })

            // Once logged in, the same button logs out; it also disconnects, and the stop intent
            // it queues goes to the same controller.
            a.findViewById<Button>(R.id.mainLoginButton).performClick()
            svc.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            assertTrue(awaitUntil { CoreEvents.status.state == CoreState.DISCONNECTED })
            // After logout no auth data is left in the secure store.
            assertNull(SecureStore.get(app).authData)
            assertTrue(a.getString(R.string.main_not_logged_in) in a.status())
        }
    }

    @Test
    fun chosenLanguageRecreatesScreen() {
        try {
            // The choice is set before the screen opens, so the first layout already uses
            // Traditional Chinese.
            AppLocale.setChoice(app, "zh-TW")
            val c = openMain()
            val login = { c.get().findViewById<Button>(R.id.mainLoginButton).text.toString() }
            assertEquals("登入", login())
            AppLocale.setChoice(app, "en")
            // A pause and resume followed by an idle main looper is enough for the screen to pick
            // up the new choice.
            c.pause().resume()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("Log in", login())
        } finally {
            // Restores the system choice so that later tests see the default strings.
            AppLocale.setChoice(app, "system")
        }
    }
}
