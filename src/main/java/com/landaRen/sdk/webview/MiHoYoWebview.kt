package com.landaRen.sdk.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.landaRen.sdk.webview.common.utils.LogUtils
import com.landaRen.sdk.webview.common.view.ContentWebView
import com.landaRen.sdk.webview.entity.GameFrame
import com.landaRen.sdk.webview.framework.ContentWebViewHolder
import com.landaRen.sdk.webview.framework.activity.WebActivity
import com.torvinor.openapi.ComboApplication

/**
 * The game's web views by name: made once, loaded, shown in a [WebActivity] of their own,
 * hidden (kept for the next show) and closed (released). Main thread only.
 */
object MiHoYoWebview {

    private val holders = HashMap<String, ContentWebViewHolder>()

    @JvmStatic
    fun get(name: String?): ContentWebViewHolder? = holders[name]

    @JvmStatic
    fun contains(name: String?): Boolean = holders.containsKey(name)

    /** Makes the web view of this name, unless there is one already. */
    @JvmStatic
    fun init(context: Context, name: String) {
        if (!holders.containsKey(name)) {
            holders[name] = ContentWebViewHolder(ContentWebView(context, name))
        }
    }

    @JvmStatic
    fun load(name: String, url: String): Boolean {
        val holder = holders[name] ?: return false
        holder.contentWebView.load(url)
        return true
    }

    /**
     * Shows the web view in its screen, or sets the frame and back key of the screen that shows
     * it already.
     */
    @JvmStatic
    @JvmOverloads
    fun show(name: String, orientation: String? = null, frame: GameFrame? = null, backEnabled: Boolean = true): Boolean {
        val view = holders[name]?.contentWebView ?: return false
        view.frame = frame
        view.backEnabled = backEnabled
        val shown = view.activity
        if (shown != null) {
            view.activity = shown
            return true
        }
        val context = ComboApplication.getCurrentActivity() ?: ComboApplication.getContext()
        val intent = Intent(context, WebActivity::class.java).putExtra("webview_name", name)
        orientation?.let { intent.putExtra("oritentation", it) }
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
        return true
    }

    /** Takes the web view's screen away; the web view stays for the next show. */
    @JvmStatic
    fun hide(name: String): Boolean {
        val view = holders[name]?.contentWebView ?: return false
        (view.activity as? WebActivity)?.hide()
        return true
    }

    /** Closes the web view's screen and releases the web view; the name is free again. */
    @JvmStatic
    fun close(name: String?): Boolean {
        val view = holders.remove(name)?.contentWebView ?: return false
        LogUtils.i("close web view $name")
        view.released = true
        val activity = view.activity as? WebActivity
        if (activity == null) {
            view.destroy()
        } else if (!activity.isFinishing) {
            activity.close()
        }
        return true
    }
}
