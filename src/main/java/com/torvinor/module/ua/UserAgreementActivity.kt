/*
 * Builds its whole layout in code from the presenter of the interface that started it, then
 * listens for the finish broadcast until it is destroyed. Every way out ends in one of two paths.
 * Accept tells the presenter and finishes. Refuse goes through ConfirmLayout's dialog, then tells
 * the presenter and finishes. Link texts open agreement pages through the presenter, and every
 * label comes from UAStrings, so the screen follows UAContext.language as it stood when the screen
 * was built.
 */
package com.torvinor.module.ua

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.landaRen.support.utils.DrawableUtils
import com.landaRen.support.utils.ScreenUtils
import com.torvinor.module.ua.constants.UAi18n
import com.torvinor.module.ua.view.ConfirmDialog
import com.torvinor.module.ua.view.ConfirmLayout
import com.torvinor.module.ua.view.MaxHeightLinearLayout
import com.torvinor.support.base.BaseUIEventActivity
import com.torvinor.support.base.Icon
import com.torvinor.support.base.UIConfigCenter

/**
 * The agreement screen: title and text, a link to each agreement page, refuse (after a
 * confirmation) and accept. It closes on the broadcast mihoyo_user_agreement_finish
 * (UAModule.hide); closing it without accepting refuses.
 */
class UserAgreementActivity : BaseUIEventActivity() {

    /**
     * Read anew at each access from the attached interface; it is null when no interface is
     * attached or when that interface's presenter is not a ProtocolPresenter.
     */
    private val presenter: ProtocolPresenter?
        get() = uiEvent?.getLifecyclePresenter() as? ProtocolPresenter

    private val finishReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finish()
        }
    }

    override fun onCreateSafe(savedInstanceState: Bundle?) {
        setTheme(android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
        // Without a presenter there is nothing to show, so it finishes before any view is set or
        // the receiver is registered.
        val presenter = presenter ?: return finish()
        setContentView(createLayout(presenter))
        val filter = IntentFilter(FINISH_ACTION)
        // From Android 13 an export flag can be given; registered as not exported, the receiver
        // only gets broadcasts sent from within the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(finishReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(finishReceiver, filter)
        }
    }

    override fun onDestroy() {
        try {
            unregisterReceiver(finishReceiver)
        } catch (e: IllegalArgumentException) {
            // never registered: the screen closed while it was being created
        }
        super.onDestroy()
    }

    /**
     * Replaces the base class's handling, so a back press never reaches the interface's
     * dispatchBackPressed and always asks for confirmation instead of closing.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        confirmRefuse()
    }

    private fun confirmRefuse() {
        val dialog = ConfirmDialog(this)
        dialog.show()
        // The lookup runs after show; if no ConfirmLayout is found, neither callback is set and
        // the dialog's buttons do nothing.
        dialog.findViewById<ConfirmLayout>(R.id.layout_ua_confirm)?.apply {
            onCancel = { dialog.dismiss() }
            // On confirm the dialog goes first, then the presenter hears the refusal, then the
            // screen finishes.
            onConfirm = {
                dialog.dismiss()
                presenter?.refuse()
                finish()
            }
        }
    }

    private fun createLayout(presenter: ProtocolPresenter): ViewGroup {
        // The card may grow to the screen height less 32dp. On a 2400px-tall screen at density
        // 2.625, dp(32) is 84, so the card is at most 2316px.
        val card = MaxHeightLinearLayout(this, ScreenUtils.getScreenHeight(this) - dp(32)).apply {
            id = R.id.layout_user_agreement
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            background = DrawableUtils.createNinePatch(context, Icon.getIcon("sdk/img/m_alert_bg_primary_default.png"))
        }
        // presenter.update picks the update title and text keys; otherwise the plain ones are
        // used.
        card.addView(text(
            if (presenter.update) UAi18n.USER_AGREEMENT_UPDATE_TITLE else UAi18n.USER_AGREEMENT_TITLE,
            21, UIConfigCenter.Colors.TITLE_TEXT
        ).apply { id = R.id.text_user_agreement_title })
        val body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(text(
            if (presenter.update) UAi18n.USER_AGREEMENT_UPDATE_CONTENT else UAi18n.USER_AGREEMENT_CONTENT,
            14, UIConfigCenter.Colors.SUBTITLE_TEXT
        ).apply { id = R.id.text_user_agreement_content })
        // Adds one underlined link per agreement type, in the presenter's order, and keeps the
        // type as the view's tag. A type with no entry in LINK_KEYS makes getValue throw, and the
        // base activity catches that and closes the screen.
        presenter.agreementTypes.forEach { type ->
            body.addView(text(LINK_KEYS.getValue(type), 15, UIConfigCenter.Colors.LINK_TEXT).apply {
                tag = type
                paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                setPadding(0, dp(10), 0, 0)
                setOnClickListener { presenter.showAgreement(type) }
            })
        }
        // With weight 1 inside the capped card, the scroll view takes the room the title and
        // buttons leave, so long text scrolls while the 40dp button row stays in view.
        card.addView(ScrollView(this).apply {
            addView(body)
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
            topMargin = dp(16)
        })
        // Refuse is added first, so accept sits on the end side after the 12dp gap.
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        buttons.addView(button(R.id.button_user_agreement_refuse, UAi18n.REFUSE, false) { confirmRefuse() })
        buttons.addView(button(R.id.button_user_agreement_accept, UAi18n.ACCEPT, true) {
            presenter.accept()
            finish()
        })
        card.addView(buttons, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(40)).apply { topMargin = dp(16) })
        // The root dims whatever is behind it with black at alpha 0x99 (153 of 255) and centres
        // the card. The card is at most 640 design px wide and keeps 16dp on each side of a narrow
        // screen.
        return FrameLayout(this).apply {
            setBackgroundColor(Color.argb(0x99, 0, 0, 0))
            addView(card, FrameLayout.LayoutParams(
                minOf(ScreenUtils.getDesignPx(context, 640f), ScreenUtils.getScreenWidth(context) - dp(32)),
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            ))
        }
    }

    /**
     * Sizes are converted from dp to px, so the system font scale does not change them.
     */
    private fun text(key: String, sizeDp: Int, color: Int) = TextView(this).apply {
        text = UAStrings.get(key)
        setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(sizeDp).toFloat())
        setTextColor(color)
    }

    private fun button(viewId: Int, key: String, primary: Boolean, click: () -> Unit) = Button(this).apply {
        id = viewId
        text = UAStrings.get(key)
        // Dropping the state list animator removes the default button's press elevation; turning
        // isAllCaps off keeps the translated text as written.
        stateListAnimator = null
        isAllCaps = false
        setPadding(0, 0, 0, 0)
        setTextColor(if (primary) UIConfigCenter.Colors.BTN_TEXT_PRIMARY else UIConfigCenter.Colors.BTN_TEXT_SECONDARY)
        background = ConfirmLayout.buttonBackground(context, primary)
        setOnClickListener { click() }
        // Zero width with weight 1 splits the row evenly between the two buttons.
        layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
            if (primary) marginStart = dp(12)
        }
    }

    /**
     * Truncates toward zero: 15dp at density 2.625 is 39.375, which gives 39px.
     */
    private fun dp(value: Int) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()

    companion object {
        // The broadcast action that closes every agreement screen registered for it.
        const val FINISH_ACTION = "mihoyo_user_agreement_finish"

        /** The link text of each agreement_type. */
        private val LINK_KEYS = mapOf(
            1 to UAi18n.USER_AGREEMENT_NOTICE_UA,
            2 to UAi18n.USER_AGREEMENT_NOTICE_PRIVACY,
            4 to UAi18n.USER_AGREEMENT_NOTICE_MINORS,
            5 to UAi18n.USER_AGREEMENT_NOTICE_THIRD_PRIVACY,
        )
    }
}
