/*
 * Builds a button whose background switches to the pressed image while it is pressed, with no
 * press animation and no padding.
 */
package com.torvinor.support.base.view

import android.content.Context
import android.widget.Button
import com.landaRen.support.utils.DrawableUtils
import com.torvinor.support.base.Icon

/** The SDK's primary button: the primary background, darker while pressed. */
class MainStyleButton(context: Context) : Button(context) {
    init {
        // Both paths already start with sdk/, so Icon.getIcon returns them unchanged.
        val normal = DrawableUtils.createNinePatch(context, Icon.getIcon("sdk/img/m_btn_primary_default.png"))
        val pressed = DrawableUtils.createNinePatch(context, Icon.getIcon("sdk/img/m_btn_primary_pressed.png"))
        background = DrawableUtils.newSelector(normal, pressed)
        stateListAnimator = null
        setPadding(0, 0, 0, 0)
    }
}
