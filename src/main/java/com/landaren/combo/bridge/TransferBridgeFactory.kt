package com.landaren.combo.bridge

import com.torvinor.framework.utils.ComboLog

/**
 * Holds the bridge that the engine hands over. Until it does, messages are only logged.
 */
object TransferBridgeFactory {

    private val logOnly = object : ITransferBridge {
        override fun sendMessage(gameObject: String, method: String, message: String) {
            ComboLog.w("no engine bridge: $gameObject.$method($message) dropped")
        }
    }

    @Volatile
    private var bridge: ITransferBridge? = null

    fun setITransferBridge(bridge: ITransferBridge?) {
        this.bridge = bridge
    }

    fun loadITransferBridge(): ITransferBridge = bridge ?: logOnly
}
