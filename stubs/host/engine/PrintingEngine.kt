/*
 * Stand-in for the game engine (Unity / Unreal), which is not rebuilt: it takes the SDK's
 * messages through the engine bridge, prints each one and keeps them for the caller to read.
 */
package engine

import com.landaren.combo.bridge.ITransferBridge
import java.util.concurrent.CopyOnWriteArrayList

class PrintingEngine(private val print: Boolean = true) : ITransferBridge {

    data class Message(val gameObject: String, val method: String, val message: String)

    val received: MutableList<Message> = CopyOnWriteArrayList()

    override fun sendMessage(gameObject: String, method: String, message: String) {
        received.add(Message(gameObject, method, message))
        if (print) {
            println("ENGINE <- $gameObject.$method $message")
        }
    }
}
