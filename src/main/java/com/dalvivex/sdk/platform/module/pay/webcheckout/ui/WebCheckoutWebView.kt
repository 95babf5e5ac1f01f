/*
 * Holds a full-size WebView in a transparent frame, and the frame's padding keeps the page inside
 * the safe area. setupJsBridge attaches the bridge and keeps it in jsBridge, so the owner can send
 * messages to the page. Gamepad B presses go to the processor the owner sets. destroySafely undoes
 * both, removing the bridge interface before the WebView is destroyed.
 */
package com.dalvivex.sdk.platform.module.pay.webcheckout.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.landaRen.support.utils.LogUtils
import com.torvinor.support.basewebview.joypad.IJoyPadCloseEventProcessor

/**
 * The checkout page's view: a WebView with the page's bridge, kept inside the safe area, whose
 * gamepad close key goes to the screen.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class WebCheckoutWebView(context: Context) : FrameLayout(context) {

    val webView: WebView = WebView(context)

    /**
     * Null until setupJsBridge is called, and null again after destroySafely.
     */
    var jsBridge: WebCheckoutJsBridge? = null
        private set

    private var joyPadCloseEventProcessor: IJoyPadCloseEventProcessor? = null

    init {
        setBackgroundColor(Color.TRANSPARENT)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = WebViewClient()
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setJoyPadCloseEventProcessor(processor: IJoyPadCloseEventProcessor?) {
        joyPadCloseEventProcessor = processor
    }

    fun setupJsBridge(callback: WebCheckoutJsBridge.Callback) {
        val bridge = WebCheckoutJsBridge(webView, callback)
        // An added JavaScript interface becomes visible to the page from its next load, so this
        // call has to come before load for the page to find the bridge.
        webView.addJavascriptInterface(bridge, WebCheckoutJsBridge.NAME)
        jsBridge = bridge
    }

    fun load(url: String) {
        webView.loadUrl(url)
    }

    fun applySafeAreaInsets(left: Int, top: Int, right: Int, bottom: Int) {
        // The padding goes on the frame, not the WebView, so the WebView shrinks by the insets
        // while the transparent frame still fills the screen.
        setPadding(left, top, right, bottom)
    }

    /** Goes back in the page's history; false when it has none. */
    fun handleBackPressed(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val processor = joyPadCloseEventProcessor
        // With a processor set, a B key event never reaches the WebView. Every action other than
        // the key-up is consumed, and the key-up returns whatever the processor answers.
        if (processor != null && event.keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            return event.action != KeyEvent.ACTION_UP || processor.onJoyPadCloseEvent()
        }
        return super.dispatchKeyEvent(event)
    }

    fun destroySafely() {
        try {
            // The interface is removed first, so the page cannot call the callback while the view
            // is being torn down.
            webView.removeJavascriptInterface(WebCheckoutJsBridge.NAME)
            webView.stopLoading()
            (parent as? ViewGroup)?.removeView(this)
            webView.destroy()
        } catch (t: Throwable) {
            LogUtils.w("WebCheckoutWebView: destroy failed: ${t.message}")
        }
        // Both references are cleared even when the destroy above threw.
        jsBridge = null
        joyPadCloseEventProcessor = null
    }
}
