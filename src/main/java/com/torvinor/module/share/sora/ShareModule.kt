/*
 * Routes the registry's share calls to ShareHandler.instance. The Dispatcher maps string function
 * names from the game onto those calls and answers through a DefaultInvokeCallback built from the
 * call's index, function name and module. An unknown name answers -10, through the callback on
 * invoke or as a JSON string on invokeReturn.
 */
package com.torvinor.module.share.sora

import android.app.Application
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.framework.DefaultInvokeCallback
import com.landaren.combo.interf.IShareModule
import org.json.JSONArray

/**
 * The share module of the registry; ShareHandler does the work.
 */
object ShareModule : IShareModule {

    override fun init(context: Application) {
        ShareHandler.instance.init(context)
    }

    override fun setEnvironment(env: Int) {}

    override fun setLanguage(lang: String) {}

    override fun share(params: String?, callback: IShareModule.IShareCallback?) {
        ShareHandler.instance.share(params, callback)
    }

    override fun usableShareChannels(): String = ShareHandler.instance.usableShareChannels()

    /**
     * "share" answers the game once with the result code and message, and the platform and
     * type as data; "usable_share_channels" answers with the channel list.
     */
    object Dispatcher : IComboDispatcher {
        private const val MODULE = "share"
        private const val SHARE = "share"
        private const val USABLE_SHARE_CHANNELS = "usable_share_channels"

        override fun invoke(functionName: String, params: String?, index: Int) {
            val callback = DefaultInvokeCallback(index, functionName, MODULE)
            when (functionName) {
                SHARE -> share(params, object : IShareModule.IShareCallback {
                    override fun onShareResult(code: Int, message: String) {
                        // The short form forwards with no extras, so the game gets null data.
                        onShareResult(code, message, *emptyArray<Pair<String, Any>>())
                    }

                    override fun onShareResult(code: Int, message: String, vararg extras: Pair<String, Any>) {
                        // Extras become a map keyed by their first elements, and a repeated key
                        // keeps its last value.
                        val data = if (extras.isEmpty()) null else mapOf(*extras)
                        // Code 0 is success; any other code, such as ShareResult's -1 to -3, goes
                        // back as an error with the same message and data.
                        if (code == 0) {
                            callback.callbackSuccess(message, data)
                        } else {
                            callback.callback(code, message, data)
                        }
                    }
                })
                // The channel string is parsed as a JSON array here, so a malformed string throws
                // from invoke.
                USABLE_SHARE_CHANNELS -> callback.callbackSuccess("success", JSONArray(usableShareChannels()))
                else -> callback.callback(-10, "no such method: $functionName found in ${this.javaClass.name}")
            }
        }

        override fun invokeReturn(functionName: String, params: String?): String = when (functionName) {
            // The synchronous path returns the channel string as it is, unparsed.
            USABLE_SHARE_CHANNELS -> usableShareChannels()
            else -> "{\"ret\":\"-10\",\"msg\":\"no such method: $functionName found in ${this.javaClass.name}\"}"
        }
    }
}
