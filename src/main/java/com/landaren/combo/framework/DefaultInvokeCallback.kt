/*
 * Every public answer method funnels into send, passing a code, a message, an error text and
 * optional data. callbackSuccess always sends code 0, and the two callback overloads differ only
 * in whether data goes along. The message goes to the bridge's ComboSDK object under
 * OnInvokeCallback, while InvokeNotify reuses GAME_OBJECT with NOTIFY for unprompted messages.
 */
package com.landaren.combo.framework

import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.bridge.TransferBridgeFactory
import org.json.JSONObject

/**
 * Answers one call of the game through the engine bridge, as a JSON message carrying the call's
 * index, module and function. A negative index means the game wants no answer.
 */
class DefaultInvokeCallback(
    private val index: Int,
    private val functionName: String,
    private val moduleName: String
) : IInvokeCallback {

    override fun callbackSuccess(msg: String, data: Any?) {
        send(0, msg, "", data)
    }

    override fun callbackErrMsg(code: Int, msg: String, errMsg: String) {
        send(code, msg, errMsg, null)
    }

    override fun callback(code: Int, msg: String) {
        send(code, msg, "", null)
    }

    fun callback(code: Int, msg: String, data: Any?) {
        send(code, msg, "", data)
    }

    private fun send(code: Int, msg: String, errMsg: String, data: Any?) {
        if (index < 0) {
            return
        }
        // The code is sent as a string, so -10 arrives as "ret":"-10".
        val json = JSONObject()
            .put("index", index)
            .put("module", moduleName)
            .put("function", functionName)
            .put("ret", code.toString())
            .put("msg", msg)
        // The err_msg key is left out when the text is empty, so only callbackErrMsg with a
        // non-empty text adds it.
        if (errMsg.isNotEmpty()) {
            json.put("err_msg", errMsg)
        }
        if (data != null) {
            // JSONObject.wrap turns maps, collections and arrays into JSON values; with null data
            // the key is left out.
            json.put("data", JSONObject.wrap(data))
        }
        TransferBridgeFactory.loadITransferBridge()
            .sendMessage(GAME_OBJECT, INVOKE_CALLBACK, json.toString())
    }

    companion object {
        const val GAME_OBJECT = "ComboSDK"
        const val INVOKE_CALLBACK = "OnInvokeCallback"
        const val NOTIFY = "OnNotify"
    }
}
