package com.belnetix.app.data

import java.net.URLEncoder
import java.util.Locale

/** Cashier-WebView navigation policy (pure). Decides where a navigated URL goes. */
object CashierNav {
    /** Base URL of the cashier payment page. */
    const val CASHIER_BASE = "https://pay.cashier.example/"

    const val RETURN_URI = "payapp://pay-return"

    /** Cashier URL for the given plan and period, with the app return URI attached. */
    fun cashierUrl(planKey: String, periodKey: String): String {
        val encodedReturn = URLEncoder.encode(RETURN_URI, "UTF-8")
        return "${CASHIER_BASE}?plan=${URLEncoder.encode(planKey, "UTF-8")}&period=${URLEncoder.encode(periodKey, "UTF-8")}&return=$encodedReturn"
    }

    sealed class NavAction {
        /** Load in the cashier WebView. */
        object LoadInWebView : NavAction()

        /** An intent:// URI. */
        object OpenIntentUri : NavAction()

        /** A custom app scheme. */
        data class OpenExternalApp(val scheme: String) : NavAction()

        /**
         * The payment page signalled completion via the app-owned return URI
         * ([declared] is an explicit result/status hint when present, else null).
         */
        data class ReturnToApp(val declared: String?) : NavAction()
    }

    fun classify(url: String): NavAction {
        val lower = url.lowercase(Locale.ROOT)
        return when {
            lower.startsWith("payapp://") ->
                NavAction.ReturnToApp(declaredResult(url))

            lower.startsWith(CASHIER_BASE) && extractPath(lower).startsWith("/return") ->
                NavAction.ReturnToApp(declaredResult(url))

            scheme(url) == "intent" -> NavAction.OpenIntentUri
            scheme(url) == "http" || scheme(url) == "https" -> NavAction.LoadInWebView
            scheme(url).isNotEmpty() -> NavAction.OpenExternalApp(scheme(url))
            else -> NavAction.LoadInWebView
        }
    }

    private fun scheme(url: String): String =
        url.substringBefore("://", "").lowercase(Locale.ROOT)

    /** Extract result/status from the return query when the payment page declares one — a HINT only. */
    private fun declaredResult(url: String): String? {
        val query = url.substringAfter('?', "").substringBefore('#')
        for (pair in query.split('&')) {
            val kv = pair.split('=', limit = 2)
            if (kv.size == 2 && (kv[0] == "result" || kv[0] == "status")) {
                return kv[1].lowercase(Locale.ROOT)
            }
        }
        return null
    }

    private fun extractPath(urlLower: String): String {
        val afterScheme = urlLower.substringAfter("://", "")
        val afterHost = afterScheme.substringAfter('/', "")
        return "/" + afterHost.substringBefore('?').substringBefore('#')
    }
}
