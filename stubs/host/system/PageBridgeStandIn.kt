/*
 * Stand-in for a web page's own script calling the SDK's page bridge, which Robolectric's WebView
 * does not run: it posts {"method": METHOD} to window.comboBridge of the page in front, as the
 * page's button would. It also tells which page is in front, with the cookies it would get.
 */
package system

import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

object PageBridgeStandIn {

    /** False when no page is in front or it has no bridge. */
    fun call(method: String): Boolean {
        val decor = ComboApplication.getCurrentActivity()?.window?.decorView ?: return false
        val webView = find(decor) ?: return false
        val bridge = shadowOf(webView).getJavascriptInterface("comboBridge") ?: return false
        val message = JSONObject().put("method", method).toString()
        // The page's script runs on the WebView's own thread, not the main thread.
        val thread = Thread { bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message) }
        thread.start()
        thread.join()
        return true
    }

    /** The URL of the page in front and the cookies the device keeps for it; null when none. */
    fun describe(): String? {
        val decor = ComboApplication.getCurrentActivity()?.window?.decorView ?: return null
        val url = find(decor)?.url ?: return null
        return "$url cookies: ${CookieManager.getInstance().getCookie(url) ?: "(none)"}"
    }

    private fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
}
