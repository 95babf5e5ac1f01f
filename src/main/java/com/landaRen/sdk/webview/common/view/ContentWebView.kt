package com.landaRen.sdk.webview.common.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.view.DisplayCutout
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.landaRen.sdk.webview.common.system.software.broswer.UniCommandDispatcher
import com.landaRen.sdk.webview.common.system.software.keyboard.OnKeyboardChangedListener
import com.landaRen.sdk.webview.common.utils.UnityUtils
import com.landaRen.sdk.webview.entity.GameFrame
import com.landaRen.sdk.webview.framework.activity.WebActivity
import com.torvinor.support.basewebview.joypad.JoyPadConfig

/**
 * One named web view of the game: the WebView, kept while its screen is hidden, with the frame
 * and back setting that its screen takes. A uniwebview:// URL that the page opens is a command:
 * the SDK runs it when it takes commands over, else it goes to the game object of this name.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class ContentWebView(context: Context, val name: String) : FrameLayout(context) {

    val webView: WebView = WebView(context)

    /** The screen that shows this view, set by it while it lives. */
    var activity: Activity? = null
        set(value) {
            field = value
            if (value is WebActivity) {
                value.setBackEnabled(backEnabled)
                frame?.let { value.setFrame(it) }
            }
        }

    /** Where the game wants the view; null fills the screen. */
    var frame: GameFrame? = null

    var backEnabled = true

    /** Set when the game closes this view: its next [destroy] releases the WebView for good. */
    var released = false

    /** Where a page's full-screen video is shown. */
    var videoShowParentView: ViewGroup? = null

    private var customView: View? = null
    private var cutoutPadding = IntArray(3)
    private var keyboardHeight = 0

    val keyboardChangedListener = object : OnKeyboardChangedListener {
        override fun onChange(shown: Boolean, left: Int, top: Int, heightDiff: Int) {
            keyboardHeight = if (shown) heightDiff else 0
            applyPadding()
        }
    }

    init {
        setBackgroundColor(Color.WHITE)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                overrideUrlLoading(view, request.url.toString())

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                overrideUrlLoading(view, url)
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                hideCustomView()
                customView = view
                videoShowParentView?.addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
            }

            override fun onHideCustomView() {
                hideCustomView()
            }
        }
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun load(url: String) {
        webView.loadUrl(url)
    }

    private fun overrideUrlLoading(view: WebView, url: String): Boolean {
        if (Uri.parse(url).scheme != UNI_WEB_VIEW_SCHEME) {
            return false
        }
        if (UniCommandDispatcher.shouldTakeOver(activity) && UniCommandDispatcher.takeOver(this, view.url, url)) {
            return true
        }
        UnityUtils.sendUnityMessage(name, ON_MESSAGE, url)
        return true
    }

    /** Whether the view fades out on close and its screen leaves with an animation. */
    fun webviewAnimationEnable(): Boolean = true

    /** Fades the view out, when animations are on, then runs [onEnd]. */
    fun closeAfterAnimation(onEnd: () -> Unit) {
        if (!webviewAnimationEnable()) {
            onEnd()
            return
        }
        animate().alpha(0f).setDuration(CLOSE_ANIMATION_MILLIS).withEndAction { onEnd() }.start()
    }

    /** Tells the page whether the game is played with a joypad. */
    fun notifyWebJoyPadConfig() {
        val enable = JoyPadConfig.joyPadComboEnable
        webView.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('joypadconfig',{detail:{enable:$enable}}))", null
        )
    }

    /** Keeps the page clear of a display cutout at the sides and top. */
    fun adaptLiuhai(cutout: DisplayCutout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            cutoutPadding = intArrayOf(cutout.safeInsetLeft, cutout.safeInsetTop, cutout.safeInsetRight)
            applyPadding()
        }
    }

    private fun applyPadding() {
        setPadding(cutoutPadding[0], cutoutPadding[1], cutoutPadding[2], keyboardHeight)
    }

    private fun hideCustomView() {
        customView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        customView = null
    }

    /**
     * Called when its screen goes: the view leaves the screen and stays for the next show, unless
     * the game closed it.
     */
    fun destroy() {
        animate().cancel()
        hideCustomView()
        (parent as? ViewGroup)?.removeView(this)
        alpha = 1f
        activity = null
        if (released) {
            webView.destroy()
        }
    }

    companion object {
        const val UNI_WEB_VIEW_SCHEME = "uniwebview"
        const val ON_MESSAGE = "OnUniWebViewMessage"
        private const val CLOSE_ANIMATION_MILLIS = 200L
    }
}
