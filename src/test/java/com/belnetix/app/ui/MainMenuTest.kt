/*
 * Exercises MainActivity's options menu against PanelServer. Each test picks an item, works the
 * dialog it opens, and checks the outcome in the status line, SecureStore, a toast, the trace log
 * or the next start intent. The private helpers open a menu dialog and wait until it shows, tap a
 * list entry, and type into a dialog field. The tests cover registration with an email code, a
 * password change, refresh, the language pick, the Platinum mode and line choices, and the start
 * log.
 */
package com.belnetix.app.ui

import android.text.format.Formatter
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belnetix.app.R
import com.belnetix.app.awaitUntil
import com.belnetix.app.data.ApiClient
import com.belnetix.app.data.ApiException
import com.belnetix.app.data.AppLocale
import com.belnetix.app.data.ConfigBuilder
import com.belnetix.app.data.SecureStore
import com.belnetix.app.data.StartTrace
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import standin.PanelServer

/** Picks [id] from the options menu and returns the dialog it opens. */
private fun MainActivity.menu(id: Int): AlertDialog {
    // The dialog may appear only after the click is handled, so the helper waits until the newest
    // dialog is a showing AlertDialog before casting it.
    shadowOf(this).clickMenuItem(id)
    awaitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
    return ShadowDialog.getLatestDialog() as AlertDialog
}

/**
 * Taps the list entry at position which.
 */
private fun AlertDialog.pick(which: Int) = listView.performItemClick(null, which, 0)

/**
 * The !! throws if the dialog has no view with that id.
 */
private fun AlertDialog.type(id: Int, text: String?) = findViewById<EditText>(id)!!.setText(text)

@RunWith(RobolectricTestRunner::class)
class MainMenuTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun registerWithEmailCodeEndsLoggedIn() {
        PanelServer.reset()
        // With email verification on, registering needs the code the panel puts in its outbox.
        PanelServer.emailVerify = true
        val a = openMain().get()
        val d = a.menu(R.id.menuRegister)
        d.type(R.id.registerAccount, "carol@mail.example")
        d.type(R.id.registerPassword, "pw123456")
        d.findViewById<Button>(R.id.registerSendCode)!!.performClick()
        assertTrue(awaitUntil { PanelServer.outboxCode("carol@mail.example") != null })
        d.type(R.id.registerEmailCode, " ${PanelServer.outboxCode("carol@mail.example")} ") // sent trimmed
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(awaitUntil { "carol@mail.example" in a.status() })
        assertEquals("carol@mail.example", SecureStore.get(a).email)
    }

    @Test
    fun changedPasswordRefusesOldOne() {
        PanelServer.reset()
        val a = loggedIn("dave")
        val d = a.menu(R.id.menuChangePassword)
        d.type(R.id.passwordOld, "pw123456")
        d.type(R.id.passwordNew, "newpw789")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(awaitUntil { ShadowToast.getTextOfLatestToast() == a.getString(R.string.password_changed) })
        // A fresh login with the old password must now fail, which shows the change reached the
        // panel.
        assertThrows(ApiException::class.java) { runBlocking { ApiClient.login("dave@users.example", "pw123456") } }
    }

    @Test
    fun refreshShowsGrantedPlanAndTraffic() {
        PanelServer.reset()
        val a = loggedIn("erin")
        // A new account starts with no plan.
        assertTrue(a.getString(R.string.main_plan_none) in a.status())
        // The plan is granted only on the panel, so the refresh item has to fetch it for the
        // status to change.
        PanelServer.grantPlan("erin@users.example", 3, "Platinum", 30)
        shadowOf(a).clickMenuItem(R.id.menuRefresh)
        assertTrue(awaitUntil { "Platinum" in a.status() })
        val store = SecureStore.get(a)
        // The expected line shows the stored used bytes against 300 GiB (300 shl 30 =
        // 322,122,547,200 bytes), followed by a device limit of 4 for this grant.
        val traffic = a.getString(
            R.string.main_traffic_fmt,
            Formatter.formatFileSize(a, store.usedBytes),
            Formatter.formatFileSize(a, 300L shl 30),
        )
        // The status itself is the failure message, so a mismatch prints the whole line.
        assertTrue(a.status(), traffic + a.getString(R.string.main_device_limit_fmt, 4) in a.status())
    }

    @Test
    fun languagePickRecreatesScreen() {
        try {
            val c = openMain()
            c.get().menu(R.id.menuLanguage).pick(2) // 繁體中文
            // Nothing recreates the activity here, so the pick alone must bring the new language.
            assertTrue(awaitUntil { c.get().findViewById<Button>(R.id.mainLoginButton).text.toString() == "登入" })
        } finally {
            // Restores the system choice so that later tests see the default strings.
            AppLocale.setChoice(app, "system")
        }
    }

    @Test
    fun platinumModeAndLineReachNextConnect() {
        PanelServer.reset()
        val a = loggedIn("fay", platinum = true)
        assertTrue(awaitUntil { "Platinum" in a.status() })
        a.menu(R.id.menuMode).pick(1) // safe
        a.menu(R.id.menuLine).pick(2) // the second node
        // Key 1 of the node map read from the stored raw config is the node the line pick must
        // have chosen.
        val node = ConfigBuilder.nodeCountriesOf(SecureStore.get(a).loadRawConfig()!!).first.keys.elementAt(1)

        ShadowVpnService.setPrepareResult(null)
        // Clears earlier intents so that nextStartedService returns the one this click sends.
        shadowOf(app).clearStartedServices()
        a.findViewById<Button>(R.id.mainConnectButton).performClick()
        // The run config travels as the config_json extra of the start intent.
        val config = JSONObject(shadowOf(app).nextStartedService.getStringExtra("config_json")!!)
        val outbounds = config.getJSONArray("outbounds")
        // single fails unless exactly one outbound carries the selector tag.
        val selector = (0 until outbounds.length()).map { outbounds.getJSONObject(it) }
            .single { it.optString("tag") == ConfigBuilder.SELECTOR_TAG }
        // The chosen node is the selector's default, routing ends at the selector, and the route
        // carries no rule_set.
        assertEquals(node, selector.getString("default"))
        assertEquals(ConfigBuilder.SELECTOR_TAG, config.getJSONObject("route").getString("final"))
        assertFalse(config.getJSONObject("route").has("rule_set"))
    }

    @Test
    fun startLogShowsTraceAndClears() {
        val a = openMain().get()
        // A marker written to the trace must appear in the dialog message, and the positive button
        // clears the log, so the marker leaves readLog.
        StartTrace.mark("menu_probe")
        val d = a.menu(R.id.menuStartLog)
        assertTrue("menu_probe" in d.findViewById<TextView>(android.R.id.message)!!.text)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertTrue(awaitUntil { "menu_probe" !in StartTrace.readLog(a) })
    }
}
