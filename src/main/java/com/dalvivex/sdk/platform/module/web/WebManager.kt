package com.dalvivex.sdk.platform.module.web

import android.webkit.WebView
import com.dalvivex.sdk.platform.common.js.PaymentAgeGateCloseWebBridge
import com.landaRen.sdk.webview.MiHoYoWebview
import com.landaRen.support.utils.LogUtils
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.basewebview.js.BaseBridge

/**
 * Opens the SDK's own web pages in a web view screen of their own, one per kind of page: a page
 * of a kind that is open already is replaced. Main thread only.
 */
class WebManager private constructor() {

    /**
     * Opens [url] as the page of kind [type], with [headers] on its first request. The web view
     * screen shows no title bar and goes back to whatever screen is below it, so [title] and
     * [activityName] (the screen the page was opened from) are only logged.
     */
    fun load(url: String, activityName: String?, headers: Map<String, String>?, type: Int, title: String) {
        LogUtils.d("open web page type=$type title=$title from=$activityName")
        open(WEB_NAME_PREFIX + type, url, headers) { emptyMap() }
    }

    /**
     * Opens the payment age-gate page; the page closes itself through the bridge method
     * "closeWeb", which answers only this page.
     */
    fun loadPaymentAgeGate(url: String) {
        open(PAYMENT_AGE_GATE, url, null) { webView ->
            mapOf(CLOSE_WEB to PaymentAgeGateCloseWebBridge(webView, Runnable { MiHoYoWebview.close(PAYMENT_AGE_GATE) }))
        }
    }

    private fun open(name: String, url: String, headers: Map<String, String>?, bridges: (WebView) -> Map<String, BaseBridge>) {
        MiHoYoWebview.close(name)
        MiHoYoWebview.init(ComboApplication.getCurrentActivity() ?: ComboApplication.getContext(), name)
        val webView = MiHoYoWebview.get(name)!!.contentWebView.webView
        val methods = bridges(webView).mapValues { it.value.clone() }
        if (methods.isNotEmpty()) {
            webView.addJavascriptInterface(WebJsBridge(webView, methods), WebJsBridge.JS_NAME)
        }
        if (headers == null) {
            MiHoYoWebview.load(name, url)
        } else {
            webView.loadUrl(url, headers)
        }
        MiHoYoWebview.show(name)
    }

    companion object {
        const val PAYMENT_AGE_GATE = "payment_age_gate"
        const val CLOSE_WEB = "closeWeb"
        private const val WEB_NAME_PREFIX = "mdk_web_"

        private val instance = WebManager()

        @JvmStatic
        fun getInstance(): WebManager = instance
    }
}
