package com.dalvivex.sdk.platform.module.web

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.landaRen.support.utils.LogUtils
import com.torvinor.support.basewebview.h5log.WebviewType
import com.torvinor.support.basewebview.js.BaseBridge
import org.json.JSONObject

/**
 * The page's way to the SDK: the page calls `window.comboBridge.postMessage(json)` with
 * {"method", "params", "callback"}, and the bridge method of that name runs.
 */
internal class WebJsBridge(private val webView: WebView, private val bridges: Map<String, BaseBridge>) {

    @JavascriptInterface
    fun postMessage(message: String) {
        val json = try {
            JSONObject(message)
        } catch (e: Exception) {
            LogUtils.w("page message is no JSON: $message")
            return
        }
        val method = json.optString("method")
        val bridge = bridges[method] ?: return LogUtils.w("page called unknown bridge method $method")
        bridge.invoke(
            webView,
            json.optJSONObject("params") ?: JSONObject(),
            json.optString("callback"),
            WebviewType.WEBVIEW_TYPE_ACTIVITY,
            method
        )
    }

    companion object {
        /** The name the page finds the bridge under. */
        const val JS_NAME = "comboBridge"
    }
}
