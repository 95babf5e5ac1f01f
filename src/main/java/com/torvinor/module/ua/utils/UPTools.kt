package com.torvinor.module.ua.utils

import com.landaren.combo.plugin.ui.IElementsManager

object UPTools {
    /** True when every listed element of the interface is registered and visible. */
    @JvmStatic
    fun checkElementVisibility(elementsManager: IElementsManager, vararg ids: String): Boolean =
        ids.all { elementsManager.isVisible(it) }
}
