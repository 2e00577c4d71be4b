/*
 * Checks the pure payment rules, with no Android runtime needed. CashierNav.classify maps each
 * navigation URL to a NavAction, and PurchasePricing supplies plan offers, discount percentages
 * and display prices.
 */
package com.belnetix.app.data

import com.belnetix.app.data.CashierNav.NavAction.LoadInWebView
import com.belnetix.app.data.CashierNav.NavAction.OpenExternalApp
import com.belnetix.app.data.CashierNav.NavAction.OpenIntentUri
import com.belnetix.app.data.CashierNav.NavAction.ReturnToApp
import com.belnetix.app.data.CashierNav.classify
import com.belnetix.app.data.PurchasePricing.PLAN_BRONZE
import com.belnetix.app.data.PurchasePricing.PLAN_PLATINUM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class CashierRulesTest {
    @Test
    fun classifyNavigations() {
        // The scheme matches regardless of case, and the result value comes back lowercased.
        assertEquals(ReturnToApp("success"), classify("PayApp://pay-return?order=7&result=SUCCESS"))
        // On the cashier's https return path, status=canceled is reported even though result=ok is
        // also present; the fragment is ignored.
        assertEquals(ReturnToApp("canceled"), classify("https://pay.cashier.example/return/x?a=1&status=canceled&result=ok#f"))
        // Only the first '=' splits key from value, so "a=b" is returned whole.
        assertEquals(ReturnToApp("a=b"), classify("payapp://pay-return?result=a=b"))
        // A result that appears only in the fragment is not read, so the outcome is null.
        assertEquals(ReturnToApp(null), classify("payapp://pay-return?order=7#result=success"))
        assertEquals(OpenIntentUri, classify("intent://pay#Intent;scheme=alipays;end"))
        // A non-web scheme other than intent or the return scheme opens externally and carries the
        // scheme name.
        assertEquals(OpenExternalApp("weixin"), classify("weixin://wap/pay?x=1"))
        assertEquals(LoadInWebView, classify(CashierNav.cashierUrl(PLAN_PLATINUM, "yearly")))
        // Plain http on the cashier host and https on another host are not treated as returns.
        assertEquals(LoadInWebView, classify("http://pay.cashier.example/return?result=success"))
        assertEquals(LoadInWebView, classify("https://bank.example/return?result=success"))
    }

    @Test
    fun pricing() {
        val b = PurchasePricing.offers(PLAN_BRONZE)
        val p = PurchasePricing.offers(PLAN_PLATINUM)
        // An unknown plan id gets the bronze offers.
        assertEquals(b, PurchasePricing.offers("gold"))
        assertEquals(60, PurchasePricing.discountPercent(b, b.last()))
        assertEquals(0, PurchasePricing.discountPercent(b, b.first()))
        assertEquals(25, PurchasePricing.discountPercent(p, p.last()))
        // The USD discount differs from the plain one for the same offer: 66 versus 60 for bronze.
        assertEquals(66, PurchasePricing.discountPercentUsd(PLAN_BRONZE, b, b.last()))
        assertEquals(24, PurchasePricing.discountPercentUsd(PLAN_PLATINUM, p, p.last()))
        assertEquals("$45.99", PurchasePricing.displayPriceText(PLAN_PLATINUM, p.last()))
        assertThrows(IllegalArgumentException::class.java) {
            // A plan with no price for the given offer throws IllegalArgumentException instead of
            // showing a price.
            PurchasePricing.displayPriceText(PLAN_PLATINUM, b.first()) // no weekly platinum price
        }
    }
}
