package com.dalvivex.sdk.platform.module.pay.webcheckout.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.landaRen.support.utils.LogUtils
import org.json.JSONObject

/**
 * The checkout page's bridge. The page calls `WebCheckoutBridge.postMessage(json)` with
 * `{"action": NAME, "data": {...}}`; each action reaches [Callback] on the main thread. The SDK
 * answers the page by calling `window.onWebCheckoutMessage({"action": NAME, "data": {...}})`.
 *
 * Page actions: payReady, paySuccess {order_id}, payJsException, payJwtReload,
 * loadUrl {url, apm, is_action}, openGpbAndCloseCheckoutPage, closeWebview, actionClose,
 * actionResult {redirect_result, hyv_payment_id}.
 * SDK messages: payNewToken {code, msg, jwt, order_no}, actionResult {redirect_result,
 * hyv_payment_id}, payActionClose.
 */
class WebCheckoutJsBridge(private val webView: WebView, private val callback: Callback) {

    interface Callback {
        fun onPayReady()
        fun onPayJsException()
        fun onPaySuccess(orderId: String)
        fun onPayJwtReload()
        fun onLoadUrl(url: String, apm: String?, isAction: Boolean)
        fun onOpenGpbAndCloseCheckoutPage()
        fun onCloseWebview()
        fun onActionClose()
        fun onActionResult(redirectResult: String?, hyvPaymentId: String?)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Called by the page, on the WebView's bridge thread. */
    @JavascriptInterface
    fun postMessage(message: String?) {
        val json = runCatching { JSONObject(message ?: "") }.getOrNull()
        if (json == null) {
            LogUtils.w("WebCheckoutJsBridge: unreadable message $message")
            return
        }
        val action = json.optString("action")
        val data = json.optJSONObject("data") ?: JSONObject()
        mainHandler.post { dispatch(action, data) }
    }

    private fun dispatch(action: String, data: JSONObject) {
        LogUtils.d("WebCheckoutJsBridge: $action $data")
        when (action) {
            "payReady" -> callback.onPayReady()
            "paySuccess" -> callback.onPaySuccess(data.optString("order_id"))
            "payJsException" -> callback.onPayJsException()
            "payJwtReload" -> callback.onPayJwtReload()
            "loadUrl" -> {
                val url = data.optString("url")
                if (url.isNotEmpty()) {
                    callback.onLoadUrl(url, optString(data, "apm"), data.optBoolean("is_action"))
                }
            }
            "openGpbAndCloseCheckoutPage" -> callback.onOpenGpbAndCloseCheckoutPage()
            "closeWebview" -> callback.onCloseWebview()
            "actionClose" -> callback.onActionClose()
            "actionResult" -> callback.onActionResult(
                optString(data, "redirect_result"), optString(data, "hyv_payment_id")
            )
            else -> LogUtils.w("WebCheckoutJsBridge: unknown action $action")
        }
    }

    /** The new JWT after payJwtReload; on failure a non-zero [code] and its [msg]. */
    fun sendPayNewToken(jwt: String = "", orderNo: String = "", code: Int = 0, msg: String = "") {
        send(
            "payNewToken",
            JSONObject().put("code", code).put("msg", msg).put("jwt", jwt).put("order_no", orderNo)
        )
    }

    /** The result of the overlay page that the page asked for with loadUrl. */
    fun sendActionResult(redirectResult: String?, hyvPaymentId: String?) {
        send(
            "actionResult",
            JSONObject().put("redirect_result", redirectResult ?: "").put("hyv_payment_id", hyvPaymentId ?: "")
        )
    }

    /** The overlay page of an action was closed without a result. */
    fun sendPayActionClose() {
        send("payActionClose", JSONObject())
    }

    private fun send(action: String, data: JSONObject) {
        val message = JSONObject().put("action", action).put("data", data).toString()
        mainHandler.post {
            webView.evaluateJavascript(
                "window.onWebCheckoutMessage && window.onWebCheckoutMessage($message)", null
            )
        }
    }

    private fun optString(data: JSONObject, key: String): String? =
        if (data.isNull(key)) null else data.optString(key)

    companion object {
        /** The name under which the page finds the bridge. */
        const val NAME = "WebCheckoutBridge"
    }
}
