/*
 * Follows a purchase in CashierSheet from the buy list to a granted plan. The test calls the
 * WebView client's page-finished and URL-loading hooks by hand, as the WebView under Robolectric
 * loads no page. It checks that an app link leaves the WebView, that a success return stays
 * unconfirmed until PanelServer has granted the plan, and that the success view then shows and the
 * sheet closes.
 */
package com.belnetix.app.ui

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.belnetix.app.R
import com.belnetix.app.awaitUntil
import com.belnetix.app.data.CashierNav
import com.belnetix.app.data.SecureStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.PanelServer

@RunWith(RobolectricTestRunner::class)
class PurchaseFlowTest {
    @Suppress("DEPRECATION")
    @Test
    fun returnStaysUnconfirmedUntilPlanGranted() {
        PanelServer.reset()
        val a = loggedIn("bob")

        a.findViewById<Button>(R.id.mainBuyButton).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 5, 0) // platinum quarterly
        // Idling runs the fragment transaction that adds the sheet.
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = a.supportFragmentManager.findFragmentByTag("cashier") as CashierSheet
        val v = sheet.requireView()
        val web = v.findViewById<WebView>(R.id.cashierWebView)
        assertEquals(CashierNav.cashierUrl("platinum", "quarterly"), shadowOf(web).lastLoadedUrl)

        val client = shadowOf(web).webViewClient
        client.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        // A plain https page stays in the WebView, and once the user is paying the sheet can no
        // longer be dismissed.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://pay.cashier.example/pay")) // user began to pay
        assertFalse(sheet.isCancelable)
        shadowOf(a).clearNextStartedActivities()
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://p#Intent;scheme=alipays;end"))
        assertEquals("alipays", shadowOf(a).nextStartedActivity.scheme)
        // The return link starts a plan check; with no plan granted yet, the status reads
        // unconfirmed, retry shows and the sheet can be dismissed again.
        assertTrue(client.shouldOverrideUrlLoading(web, "payapp://pay-return?result=success"))
        val status = v.findViewById<TextView>(R.id.cashierStatusText)
        assertTrue(awaitUntil { status.text == a.getString(R.string.cashier_state_unconfirmed) })
        assertEquals(View.VISIBLE, v.findViewById<View>(R.id.cashierRetryButton).visibility)
        assertTrue(sheet.isCancelable)
        assertEquals(0, SecureStore.get(a).planId)

        PanelServer.grantPlan("bob@users.example", 3, "Platinum", 90)
        // The same return link checks again and now finds the plan.
        client.shouldOverrideUrlLoading(web, "payapp://pay-return?result=success")
        assertTrue(awaitUntil { v.findViewById<View>(R.id.cashierSuccess).visibility == View.VISIBLE })
        // Advancing the looper by the flash time lets the success view close the sheet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(CashierSheet.SUCCESS_FLASH_MS))
        assertTrue(awaitUntil { a.supportFragmentManager.findFragmentByTag("cashier") == null })
        assertTrue("Platinum" in a.status())
    }
}
