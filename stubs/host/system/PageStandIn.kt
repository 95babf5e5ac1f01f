/*
 * Stand-in for a web page's own script, which Robolectric's WebView does not run: it opens a URL
 * from the page of the activity in front, as a tap on a link would, through the WebView's URL
 * loading hook.
 */
package system

import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.torvinor.openapi.ComboApplication

object PageStandIn {

    /** Opens [url] from the page in front; false when no page is in front. */
    fun open(url: String): Boolean {
        val decor = ComboApplication.getCurrentActivity()?.window?.decorView ?: return false
        val webView = find(decor) ?: return false
        val request = object : WebResourceRequest {
            override fun getUrl(): Uri = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders(): Map<String, String> = emptyMap()
        }
        if (!webView.webViewClient.shouldOverrideUrlLoading(webView, request)) {
            webView.loadUrl(url)
        }
        return true
    }

    private fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
}
