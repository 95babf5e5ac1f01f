/*
 * Stand-in for the checkout page's own script, which Robolectric's WebView does not run: it
 * posts {"action": ACTION, "data": DATA} to the WebCheckoutBridge of the page in front, from
 * the WebView's own thread, as the page does; and it tells what the SDK last sent the page.
 */
package system

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

object CheckoutPageStandIn {

    const val BRIDGE = "WebCheckoutBridge"

    /** False when no page with the checkout bridge is in front. */
    fun post(action: String, data: JSONObject = JSONObject()): Boolean {
        val webView = page() ?: return false
        val bridge = shadowOf(webView).getJavascriptInterface(BRIDGE) ?: return false
        val message = JSONObject().put("action", action).put("data", data).toString()
        val thread = Thread { bridge.javaClass.getMethod("postMessage", String::class.java).invoke(bridge, message) }
        thread.start()
        thread.join()
        return true
    }

    /** The script the SDK last ran in the checkout page in front, or null. */
    fun lastSent(): String? = page()?.let { shadowOf(it).lastEvaluatedJavascript }

    /** The address the checkout page in front loads, or null. */
    fun url(): String? = page()?.let { shadowOf(it).lastLoadedUrl }

    private fun page(): WebView? {
        val decor = ComboApplication.getCurrentActivity()?.window?.decorView ?: return null
        return find(decor)
    }

    private fun find(view: View): WebView? = when {
        view is WebView && shadowOf(view).getJavascriptInterface(BRIDGE) != null -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
}
