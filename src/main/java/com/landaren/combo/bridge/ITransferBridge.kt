package com.landaren.combo.bridge

/**
 * Carries messages to the game engine: the receiving object, its method and the message.
 */
interface ITransferBridge {
    fun sendMessage(gameObject: String, method: String, message: String)
}
