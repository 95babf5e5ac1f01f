package com.landaren.combo.plugin.ui

import com.landaren.combo.support.ToastUtils

/**
 * The replaceable interfaces by id. The SDK registers its default for each interface before it
 * shows it; asking for an interface that has none gives an empty one that shows nothing.
 */
object ReplaceableUIManager {
    private val events = HashMap<String, ComboUIEvent>()

    @Synchronized
    fun registerDefaultInterfaceImpl(event: ComboUIEvent) {
        events[event.id] = event
    }

    @Synchronized
    fun getInterfaceEvent(id: String): ComboUIEvent = events.getOrPut(id) { ComboUIEvent(id) }

    fun showUserInterface(id: String) {
        getInterfaceEvent(id).show()
    }

    fun closeUserInterface(id: String) {
        getInterfaceEvent(id).close()
    }

    /** Shows [msg] briefly, from any thread. */
    @JvmStatic
    fun showToast(msg: String) = ToastUtils.show(msg)

    /** Shows [msg] briefly over [activity], as the loading note of a step that takes a moment. */
    @JvmStatic
    fun showToastWithLoading(activity: android.app.Activity, msg: String) = ToastUtils.show(msg)
}
