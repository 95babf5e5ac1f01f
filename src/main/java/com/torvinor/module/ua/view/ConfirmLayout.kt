/*
 * Builds the refuse confirmation in code: the tips text on top, then a row of two equal buttons.
 * Each button only calls its matching callback, so what re-read and exit do is up to whoever sets
 * them. UserAgreementActivity dismisses the dialog on both, and on exit it also refuses and
 * finishes. That activity finds this layout by its id layout_ua_confirm, and the background and
 * buttons reuse the agreement card's images.
 */
package com.torvinor.module.ua.view

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.landaRen.support.utils.DrawableUtils
import com.torvinor.module.ua.R
import com.torvinor.module.ua.UAStrings
import com.torvinor.module.ua.constants.UAi18n
import com.torvinor.support.base.Icon
import com.torvinor.support.base.UIConfigCenter

/**
 * The refuse confirmation: the refuse tips, "re-read" (onCancel) and "exit" (onConfirm).
 */
class ConfirmLayout(context: Context) : LinearLayout(context) {
    /**
     * Null until set, and a click does nothing while it is null.
     */
    var onConfirm: (() -> Unit)? = null
    var onCancel: (() -> Unit)? = null

    init {
        id = R.id.layout_ua_confirm
        orientation = VERTICAL
        val padding = dp(24)
        setPadding(padding, padding, padding, padding)
        // Uses the same nine-patch background as the agreement card.
        background = DrawableUtils.createNinePatch(context, Icon.getIcon("sdk/img/m_alert_bg_primary_default.png"))
        addView(TextView(context).apply {
            id = R.id.text_ua_confirm_tips
            text = UAStrings.get(UAi18n.USER_AGREEMENT_REFUSE_TIPS)
            setTextColor(UIConfigCenter.Colors.TITLE_TEXT)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(16).toFloat())
        })
        val buttons = LinearLayout(context).apply { orientation = HORIZONTAL }
        // Re-read is the secondary button at the start of the row, exit the primary one at the
        // end.
        buttons.addView(button(R.id.button_ua_confirm_cancel, UAi18n.RE_READ, false) { onCancel?.invoke() })
        buttons.addView(button(R.id.button_ua_confirm_ok, UAi18n.EXIT, true) { onConfirm?.invoke() })
        addView(buttons, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply { topMargin = dp(20) })
    }

    private fun button(viewId: Int, key: String, primary: Boolean, click: () -> Unit) = Button(context).apply {
        id = viewId
        text = UAStrings.get(key)
        stateListAnimator = null
        isAllCaps = false
        setPadding(0, 0, 0, 0)
        setTextColor(if (primary) UIConfigCenter.Colors.BTN_TEXT_PRIMARY else UIConfigCenter.Colors.BTN_TEXT_SECONDARY)
        background = buttonBackground(context, primary)
        setOnClickListener { click() }
        // Fixed 40dp height; weight 1 at zero width gives each button half of the row less the
        // 12dp gap.
        layoutParams = LayoutParams(0, dp(40), 1f).apply { if (primary) marginStart = dp(12) }
    }

    /**
     * Truncates toward zero: 24dp at density 2.625 gives 63px.
     */
    private fun dp(value: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    /**
     * Shared with UserAgreementActivity. Bare names resolve under sdk/img/, so
     * m_btn_primary_pressed.png becomes sdk/img/m_btn_primary_pressed.png. A missing pressed image
     * falls back to the plain VERTICAL_LINE colour.
     */
    companion object {
        /** The primary (accept) or secondary (refuse) button images, with their pressed state. */
        internal fun buttonBackground(context: Context, primary: Boolean) = DrawableUtils.newSelector(
            DrawableUtils.createNinePatch(context, Icon.getIcon(if (primary) "m_btn_primary_default.png" else "m_btn_secondary_default.png")),
            DrawableUtils.createNinePatch(context, Icon.getIcon(if (primary) "m_btn_primary_pressed.png" else "m_btn_secondary_pressed.png"))
                ?: ColorDrawable(UIConfigCenter.Colors.VERTICAL_LINE)
        )
    }
}
