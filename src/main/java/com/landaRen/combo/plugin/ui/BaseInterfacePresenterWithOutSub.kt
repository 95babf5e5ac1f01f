package com.landaren.combo.plugin.ui

/**
 * The presenter of one replaceable interface without sub-interfaces; it reaches the elements
 * registered for that interface.
 */
abstract class BaseInterfacePresenterWithOutSub(val interfaceId: String) : IUILifecycle {

    fun elementsManager(): IElementsManager = ReplaceableUIManager.getInterfaceEvent(interfaceId).elementsManager()
}
