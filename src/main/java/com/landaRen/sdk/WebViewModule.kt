/*
 * Routes the game's calls to MiHoYoWebview by function name. Dispatcher.invoke parses params into
 * JSON, and unreadable or null params become an empty object. It picks one of five handlers and
 * runs it on the main thread through onMain. Each handler reads "name", and answer turns
 * MiHoYoWebview's boolean into success or error -1; init reports success in every case. An unknown
 * function gets error -10 through a callback only when index is non-negative, and invokeReturn
 * answers every name with -10.
 */
package com.landaRen.sdk

import android.os.Handler
import android.os.Looper
import com.landaRen.sdk.webview.MiHoYoWebview
import com.landaRen.sdk.webview.entity.GameFrame
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.framework.DefaultInvokeCallback
import com.torvinor.openapi.ComboApplication
import org.json.JSONObject

/**
 * The game's web views (registry key "web"): each call names its web view with "name".
 * The calls run on the main thread and are answered when done.
 */
object WebViewModule {

    private const val MODULE = "web"

    /**
     * lazy, so the Handler is only created when it is first needed.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** {"name"}: makes the web view, with the activity in front when the SDK knows one. */
    fun init(params: JSONObject, callback: IInvokeCallback) {
        // The current activity is used when there is one, and the application context otherwise.
        MiHoYoWebview.init(ComboApplication.getCurrentActivity() ?: ComboApplication.getContext(), params.optString("name"))
        callback.callbackSuccess("success")
    }

    /** {"name", "url"} */
    fun load(params: JSONObject, callback: IInvokeCallback) {
        answer(MiHoYoWebview.load(params.optString("name"), params.optString("url")), params, callback)
    }

    /**
     * {"name", "orientation": "landscape" | "portrait", "frame": {"x", "y", "width", "height"},
     * "back_enabled"}; all but the name may be left out.
     */
    fun show(params: JSONObject, callback: IInvokeCallback) {
        val frame = params.optJSONObject("frame")?.let {
            // A missing x or y becomes 0, and a missing width or height becomes 0 through optInt.
            GameFrame(it.optDouble("x", 0.0).toFloat(), it.optDouble("y", 0.0).toFloat(), it.optInt("width"), it.optInt("height"))
        }
        // A missing orientation arrives as an empty string and is passed on as null; back_enabled
        // defaults to true.
        val shown = MiHoYoWebview.show(
            params.optString("name"),
            params.optString("orientation").ifEmpty { null },
            frame,
            params.optBoolean("back_enabled", true)
        )
        answer(shown, params, callback)
    }

    /** {"name"} */
    fun hide(params: JSONObject, callback: IInvokeCallback) {
        answer(MiHoYoWebview.hide(params.optString("name")), params, callback)
    }

    /** {"name"} */
    fun close(params: JSONObject, callback: IInvokeCallback) {
        answer(MiHoYoWebview.close(params.optString("name")), params, callback)
    }

    private fun answer(found: Boolean, params: JSONObject, callback: IInvokeCallback) {
        if (found) {
            callback.callbackSuccess("success")
        } else {
            val msg = "no web view named ${params.optString("name")}"
            // The same text is given as both messages of the error.
            callback.callbackErrMsg(-1, msg, msg)
        }
    }

    /**
     * On the main thread the call runs inline, so the answer comes before invoke returns; from any
     * other thread it is posted and answered later.
     */
    private fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    object Dispatcher : IComboDispatcher {

        override fun invoke(functionName: String, params: String?, index: Int) {
            val json = try {
                JSONObject(params ?: "")
            } catch (e: Exception) {
                JSONObject()
            }
            val callback = DefaultInvokeCallback(index, functionName, MODULE)
            val call: ((JSONObject, IInvokeCallback) -> Unit)? = when (functionName) {
                "init" -> ::init
                "load" -> ::load
                "show" -> ::show
                "hide" -> ::hide
                "close" -> ::close
                else -> null
            }
            if (call == null) {
                // A negative index gets no answer at all.
                if (index >= 0) {
                    // The error callback carries empty function and module names, unlike the
                    // callback the handlers get.
                    DefaultInvokeCallback(index, "", "").callback(-10, "no such method: $functionName found in combo.")
                }
                return
            }
            onMain { call(json, callback) }
        }

        /**
         * No function returns a value synchronously, so every name gets -10 along with this
         * class's name.
         */
        override fun invokeReturn(functionName: String, params: String?): String =
            "{\"ret\":\"-10\",\"msg\":\"no such method: $functionName found in ${this::class.java.name}\"}"
    }
}
