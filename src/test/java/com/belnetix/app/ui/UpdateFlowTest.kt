/*
 * Tests the update path from the launcher's manual check to UpdateActivity. A check either starts
 * the prompt with the manifest's details or shows an up-to-date toast. The prompt downloads the
 * APK from PanelServer and hands it to the installer only when its SHA-256 matches. The tests also
 * check that Later snoozes the prompt and that a forced update hides Later.
 */
package com.belnetix.app.ui

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.belnetix.app.R
import com.belnetix.app.awaitUntil
import com.belnetix.app.data.UPDATE_SNOOZE_MS
import com.belnetix.app.data.UpdateStore
import java.io.File
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.PanelServer

@RunWith(RobolectricTestRunner::class)
class UpdateFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lower-case hex, two digits per byte, of the SHA-256 of the APK bytes that PanelServer
     * serves.
     */
    private val apkSha get() = MessageDigest.getInstance("SHA-256").digest(PanelServer.apk)
        .joinToString("") { "%02x".format(it) }

    /**
     * Opens UpdateActivity straight away with the extras the launcher would put on its intent, so
     * downloads are tested without a check.
     */
    private fun prompt(sha: String, forced: Boolean = false, url: String = "https://updates.example/app.apk") = Robolectric.buildActivity(
        UpdateActivity::class.java,
        Intent(app, UpdateActivity::class.java).putExtra("update_forced", forced)
            .putExtra("update_url", url).putExtra("update_sha256", sha),
    ).setup().get()

    @Test
    fun manualCheckPromptsOrReportsUpToDate() {
        PanelServer.reset()
        // Code 7 brings the prompt and code 1, set below, brings the up-to-date toast, so the
        // installed code lies between them.
        PanelServer.latestCode = 7
        PanelServer.latestName = "0.7"
        PanelServer.notes = "fixes"
        val a = openMain().get()
        a.findViewById<Button>(R.id.mainUpdateButton).performClick()
        var shown: Intent? = null
        assertTrue(awaitUntil {
            // Reads started activities until one targets UpdateActivity, skipping any others
            // queued before it.
            generateSequence { shadowOf(app).nextStartedActivity }
                .firstOrNull { it.component?.className == UpdateActivity::class.java.name }?.also { shown = it } != null
        })
        val e = shown!!
        assertEquals("0.7", e.getStringExtra("update_latest_name"))
        assertEquals("fixes", e.getStringExtra("update_notes"))
        assertEquals("https://updates.example/app.apk", e.getStringExtra("update_url"))
        assertEquals(apkSha, e.getStringExtra("update_sha256"))
        // The default is true, so reading false proves the extra was present and false.
        assertFalse(e.getBooleanExtra("update_forced", true))

        PanelServer.latestCode = 1
        a.findViewById<Button>(R.id.mainUpdateButton).performClick()
        assertTrue(awaitUntil { ShadowToast.getTextOfLatestToast() == a.getString(R.string.update_up_to_date) })
    }

    @Test
    fun downloadInstallsOnlyAMatchingDigest() {
        PanelServer.reset()
        // The panel serves no file at this URL, and the resulting HTTP 404 shows as a network
        // failure.
        val gone = prompt(apkSha, url = "https://updates.example/gone.apk")
        gone.findViewById<Button>(R.id.updateNowButton).performClick()
        assertTrue(awaitUntil { gone.findViewById<TextView>(R.id.updateMessage).text.toString() == "网络连接失败：HTTP 404" })

        val apk = File(app.cacheDir, "update/update.apk")
        // This digest differs from the served file's digest, so the check must fail.
        val bad = prompt("0".repeat(64))
        bad.findViewById<Button>(R.id.updateNowButton).performClick()
        val msg = bad.findViewById<TextView>(R.id.updateMessage)
        assertTrue(awaitUntil { msg.text.toString() == bad.getString(R.string.update_sha_mismatch) })
        // On a mismatch the download is not kept, no installer starts and the button stays enabled
        // for another try.
        assertFalse(apk.exists())
        assertNull(shadowOf(bad).nextStartedActivity)
        assertTrue(bad.findViewById<Button>(R.id.updateNowButton).isEnabled)

        val ok = prompt(apkSha)
        ok.findViewById<Button>(R.id.updateNowButton).performClick()
        var install: Intent? = null
        assertTrue(awaitUntil { shadowOf(ok).nextStartedActivity?.also { install = it } != null })
        // The installer intent views the APK through the app's FileProvider URI with read
        // permission granted.
        assertEquals(Intent.ACTION_VIEW, install!!.action)
        assertEquals("application/vnd.android.package-archive", install!!.type)
        assertEquals("com.belnetix.app.fileprovider", install!!.data!!.authority)
        assertTrue(install!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The kept file holds exactly the served bytes.
        assertArrayEquals(PanelServer.apk, apk.readBytes())
    }

    @Test
    fun laterSnoozesUnlessForced() {
        val a = prompt("0".repeat(64))
        a.findViewById<Button>(R.id.updateLaterButton).performClick()
        // The snooze end must be about now plus UPDATE_SNOOZE_MS; the minute of slack covers the
        // time between the click and this check.
        assertTrue(UpdateStore.get(app).snoozeUntilMs >= System.currentTimeMillis() + UPDATE_SNOOZE_MS - 60_000)
        assertTrue(a.isFinishing)

        val f = prompt("0".repeat(64), forced = true)
        // A forced prompt hides Later, and going back still finishes it.
        assertEquals(View.GONE, f.findViewById<View>(R.id.updateLaterButton).visibility)
        f.onBackPressedDispatcher.onBackPressed()
        assertTrue(f.isFinishing)
    }
}
