package com.belnetix.app.ui

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.belnetix.app.data.CashierNav
import java.net.URISyntaxException

/**
 * 收银台 WebView 的装配：每次跳转都经 [CashierNav.classify] 分流。
 *
 *   - LoadInWebView：留在 WebView 内加载。
 *   - OpenIntentUri / OpenExternalApp：交给外部 App（如支付 App）；没装时忽略。
 *   - ReturnToApp：不加载，把收银台回报的状态交给 onHashEcho。
 *
 * 收银台页加载完成后的第一次跳转（用户开始支付）调一次 onInteractionLocked；主框架加载失败调 onPageFailed。
 */
object CashierWeb {

    @SuppressLint("SetJavaScriptEnabled")
    fun attach(
        webView: WebView,
        onHashEcho: (String?) -> Unit,
        onInteractionLocked: () -> Unit,
        onPageFailed: () -> Unit,
    ) {
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Set once the cashier page has finished loading, so its own redirects never lock.
            private var cashierShown = false
            private var locked = false

            override fun onPageFinished(view: WebView, url: String?) {
                cashierShown = true
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                route(view, request.url.toString())

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = route(view, url)

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                if (request.isForMainFrame) onPageFailed()
            }

            /** 返回 true 表示 WebView 不加载该地址。 */
            private fun route(view: WebView, url: String): Boolean {
                if (cashierShown && !locked) {
                    // Locked before any return echo, so the check that follows can still unlock.
                    locked = true
                    onInteractionLocked()
                }
                return when (val action = CashierNav.classify(url)) {
                    CashierNav.NavAction.LoadInWebView -> false
                    CashierNav.NavAction.OpenIntentUri -> {
                        try {
                            view.context.startActivity(Intent.parseUri(url, Intent.URI_INTENT_SCHEME))
                        } catch (_: ActivityNotFoundException) {
                        } catch (_: URISyntaxException) {
                        }
                        true
                    }
                    is CashierNav.NavAction.OpenExternalApp -> {
                        try {
                            view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        } catch (_: ActivityNotFoundException) {
                        }
                        true
                    }
                    is CashierNav.NavAction.ReturnToApp -> {
                        onHashEcho(action.declared)
                        true
                    }
                }
            }
        }
    }
}
