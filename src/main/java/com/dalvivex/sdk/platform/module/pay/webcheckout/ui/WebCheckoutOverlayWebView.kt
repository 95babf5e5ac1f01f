/*
 * Lays out a vertical overlay with a dark bar holding a close button on top and a WebView below
 * it. Every navigation in the WebView passes through overrideUrlLoading. A cashier address is kept
 * out of the WebView and its two query parameters go to onResult; any other address loads as
 * usual. The owner calls load to open the page, handleBackPressed on back, and destroySafely when
 * done.
 */
package com.dalvivex.sdk.platform.module.pay.webcheckout.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.landaRen.support.utils.LogUtils
import com.landaren.sdk.platformmdkos.R
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutUrlBuilder

/**
 * A page that the checkout page opens over itself (loadUrl), such as a payment method's own page.
 * When it sends the player back to the SDK's cashier address (`...://combocashier/...`), its
 * `redirect_result` and `hyv_payment_id` go to [onResult]; its close button calls [onClose].
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class WebCheckoutOverlayWebView(
    context: Context,
    private val onResult: (String?, String?) -> Unit,
    private val onClose: () -> Unit
) : LinearLayout(context) {

    val webView: WebView = WebView(context)

    init {
        orientation = VERTICAL
        setBackgroundColor(Color.WHITE)
        // The overlay takes the touches, so the checkout page under it gets none.
        isClickable = true
        val bar = FrameLayout(context).apply { setBackgroundColor(Color.rgb(0x33, 0x33, 0x33)) }
        val close = Button(context).apply {
            id = R.id.web_checkout_overlay_close
            setText(R.string.web_checkout_overlay_close)
            setOnClickListener { onClose() }
        }
        bar.addView(close, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END
        ))
        addView(bar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            // Both overloads lead to the same check, because newer platforms call the request form
            // and older ones call the string form.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                overrideUrlLoading(request.url.toString())

            @Deprecated("Deprecated in Java")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean =
                overrideUrlLoading(url)
        }
        // A height of 0 with weight 1 makes the WebView fill whatever space the bar leaves.
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
    }

    fun load(url: String) {
        webView.loadUrl(url)
    }

    private fun overrideUrlLoading(url: String): Boolean {
        val uri = Uri.parse(url)
        // A URL without a scheme is left to the WebView to load.
        val scheme = uri.scheme ?: return false
        // Only the start of the scheme is compared, so any scheme beginning with
        // CASHIER_SCHEME_PREFIX matches, while the host must equal CASHIER_HOST exactly; failing
        // either check lets the page load normally.
        if (!scheme.startsWith(WebCheckoutUrlBuilder.CASHIER_SCHEME_PREFIX) ||
            uri.host != WebCheckoutUrlBuilder.CASHIER_HOST
        ) {
            return false
        }
        LogUtils.d("WebCheckoutOverlayWebView: back to the cashier: $url")
        // getQueryParameter gives null for a missing parameter, so either argument to onResult may
        // be null. Returning true keeps the WebView from loading the cashier address itself.
        onResult(uri.getQueryParameter("redirect_result"), uri.getQueryParameter("hyv_payment_id"))
        return true
    }

    /** Goes back in the overlay's history; false when it has none. */
    fun handleBackPressed(): Boolean {
        if (webView.canGoBack()) {
            webView.goBack()
            return true
        }
        return false
    }

    fun destroySafely() {
        try {
            // The WebView is stopped, the overlay is detached from its parent, and only then is
            // the WebView destroyed. Any exception is logged rather than thrown.
            webView.stopLoading()
            (parent as? ViewGroup)?.removeView(this)
            webView.destroy()
        } catch (t: Throwable) {
            LogUtils.w("WebCheckoutOverlayWebView: destroy failed: ${t.message}")
        }
    }
}
