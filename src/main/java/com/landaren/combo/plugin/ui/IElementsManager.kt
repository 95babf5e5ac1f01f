package com.landaren.combo.plugin.ui

/**
 * The elements of one interface, by id. An id that was never registered reads as an invisible,
 * empty element that does nothing.
 */
interface IElementsManager {
    fun registerElement(element: ComboElement)

    fun getElement(id: String): ComboElement

    fun isVisible(id: String): Boolean
}

internal class ElementsManager : IElementsManager {
    private val elements = LinkedHashMap<String, ComboElement>()

    override fun registerElement(element: ComboElement) {
        elements[element.id] = element
    }

    override fun getElement(id: String): ComboElement =
        elements[id] ?: ComboElement(id, { _, _ -> }, "", false, null)

    override fun isVisible(id: String): Boolean = elements[id]?.visible == true
}
