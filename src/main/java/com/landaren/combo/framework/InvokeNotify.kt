package com.landaren.combo.framework

import com.landaren.combo.bridge.TransferBridgeFactory
import org.json.JSONObject

/**
 * A message to the game that no call of the game asked for.
 */
object InvokeNotify {
    fun notify(moduleName: String, message: String) {
        val json = JSONObject().put("module", moduleName).put("msg", message)
        TransferBridgeFactory.loadITransferBridge()
            .sendMessage(DefaultInvokeCallback.GAME_OBJECT, DefaultInvokeCallback.NOTIFY, json.toString())
    }
}
