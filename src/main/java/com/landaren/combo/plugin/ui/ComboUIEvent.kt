package com.landaren.combo.plugin.ui

/**
 * One replaceable interface: its elements, the listeners of the screen that shows it, and how it
 * is shown and closed.
 */
open class ComboUIEvent(val id: String) {
    private val elements = ElementsManager()
    internal val listeners = mutableListOf<DefaultActivityLikeListener>()

    fun elementsManager(): IElementsManager = elements

    fun registerActivityLikeListener(listener: DefaultActivityLikeListener) {
        listeners.add(listener)
    }

    open fun show() {}

    open fun close() {}
}
