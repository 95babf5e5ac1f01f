/*
 * Builds a warning dialog in code: a centred card holds a drawn alert icon, an optional title,
 * scrollable tip text and a row of cancel and confirm buttons. All sizes pass through getPx, so
 * they scale from design pixels. Taps on either button go to whichever OnClickListener is stored
 * when the tap happens, so the listener can be set after construction. After every child exists,
 * the combo font is applied to the whole tree if a font path is configured.
 */
package com.landaren.combo.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.torvinor.support.base.Icon
import com.torvinor.support.base.Text
import com.torvinor.support.base.UIConfigCenter.Colors
import com.torvinor.support.base.utils.StretchableDrawableUtils
import com.torvinor.support.base.view.MainStyleButton
import com.landaRen.support.utils.DrawableUtils
import com.landaRen.support.utils.LogUtils
import com.landaRen.support.utils.ScreenUtils
import com.landaren.combo.R
import com.landaren.combo.font.ComboFontManager
import com.landaren.combo.info.SDKInfo

import java.util.Locale

class PaymentAgeGateDialogLayout(
    context: Context,
    titleText: String,
    tipText: CharSequence,
    cancelBtnText: String,
    confirmBtnText: String
) : RelativeLayout(context) {
    /**
     * Read only inside the button click lambdas. While it is null, taps on either button do
     * nothing.
     */
    private var listener: OnClickListener? = null

    init {
        val titleBtnLayout = LinearLayout(context)
        titleBtnLayout.id = R.id.layout_oversea_two_bt_title_dialog
        titleBtnLayout.orientation = LinearLayout.VERTICAL
        titleBtnLayout.gravity = Gravity.CENTER_HORIZONTAL
        // Each 40 padding surrounds a content column whose width comes from its widest child, the
        // fixed 490 scroll view. The card is therefore 570 design pixels wide.
        titleBtnLayout.setPadding(getPx(40), getPx(40), getPx(40), getPx(40))

        val params = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        params.addRule(CENTER_IN_PARENT)
        titleBtnLayout.layoutParams = params
        titleBtnLayout.background =
            DrawableUtils.createNinePatch(getContext(), Icon.getIcon("sdk/img/m_alert_bg_secondary_default.png"))
        titleBtnLayout.addView(createAlertIcon(context))
        // An empty title adds no view, so the icon sits directly above the tip text.
        if (titleText.isNotEmpty()) {
            val titleTxt = createTitle(context, titleText)
            titleTxt.id = R.id.text_oversea_two_bt_title
            titleBtnLayout.addView(titleTxt)
        }
        val tipScrollView = MaxHeightScrollView(context, getPx(300))
        setupScrollBar(tipScrollView)
        // The 490 width matches the title's maxWidth, so the title and the tip wrap at the same
        // column width.
        val scrollLp = LinearLayout.LayoutParams(getPx(490), LayoutParams.WRAP_CONTENT)
        scrollLp.topMargin = getPx(20)
        tipScrollView.layoutParams = scrollLp
        val tip = createTip(context, tipText)
        tip.id = R.id.text_oversea_two_bt_content
        tipScrollView.addView(tip)
        titleBtnLayout.addView(tipScrollView)
        titleBtnLayout.addView(createBottomView(context, cancelBtnText, confirmBtnText))
        addView(titleBtnLayout)

        // Font setup runs last so it reaches every child added above. A failure is only logged,
        // and the dialog keeps the default font.
        val fontPath = ComboFontManager.getFontEntirePath(context)
        if (!TextUtils.isEmpty(fontPath)) {
            try {
                ComboFontManager.applyFont(this, fontPath, ComboFontManager.createTypeface(context))
            } catch (e: Exception) {
                LogUtils.d(e.message)
            }
        }
    }

    private fun createAlertIcon(context: Context): View {
        // 圆环加感叹号的警示图标
        val icon = object : View(context) {
            private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            override fun onDraw(canvas: Canvas) {
                // The view is square (80×80 design px), so width serves as both dimensions. A zero
                // width before layout draws nothing. Example with size 100: the ring stroke is 7.5
                // wide with radius 46.25, so its outer edge touches the bounds.
                val size = width.toFloat()
                if (size <= 0) {
                    return
                }
                paint.color = Colors.WARNING_TEXT
                val ringWidth = size * 0.075f
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = ringWidth
                canvas.drawCircle(size / 2, size / 2, (size - ringWidth) / 2, paint)
                paint.style = Paint.Style.FILL
                // With size 100 the bar is 10 wide, spanning x 45–55 and y 26–56 with corner
                // radius 5. The dot below is centred at y 68 with radius 5.
                val exclamationProtrusionWidth = size * 0.1f
                canvas.drawRoundRect(
                    (size - exclamationProtrusionWidth) / 2, size * 0.26f,
                    (size + exclamationProtrusionWidth) / 2, size * 0.56f,
                    exclamationProtrusionWidth / 2, exclamationProtrusionWidth / 2,
                    paint
                )
                canvas.drawCircle(
                    size / 2,
                    size * 0.68f,
                    exclamationProtrusionWidth / 2,
                    paint
                )
            }
        }
        val iconLp = LinearLayout.LayoutParams(getPx(80), getPx(80))
        iconLp.topMargin = getPx(10)
        icon.layoutParams = iconLp
        return icon
    }

    private fun createTitle(context: Context, titleText: String): TextView {
        val titleTxt = TextView(context)
        titleTxt.text = titleText
        titleTxt.maxWidth = getPx(490)
        // Long titles stop at two lines and end with an ellipsis, while the tip below is
        // multi-line and scrolls instead.
        titleTxt.maxLines = 2
        titleTxt.ellipsize = TextUtils.TruncateAt.END
        titleTxt.gravity = Gravity.CENTER_HORIZONTAL
        titleTxt.setTextColor(Colors.TITLE_TEXT)
        titleTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(Text.SIZE_32).toFloat())
        val titleLp = LinearLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        titleLp.gravity = Gravity.CENTER_HORIZONTAL
        titleLp.topMargin = getPx(24)
        titleTxt.layoutParams = titleLp
        return titleTxt
    }

    private fun createTip(context: Context, tipText: CharSequence): TextView {
        val tip = TextView(context)
        tip.text = tipText
        // Extra line spacing (1.3 instead of 1.2) is used only when needMoreSpace() returns true.
        tip.setLineSpacing(0f, if (needMoreSpace()) 1.3f else 1.2f)
        tip.setTextColor(Colors.SUBTITLE_TEXT)
        tip.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(Text.SIZE_24).toFloat())
        tip.gravity = Gravity.CENTER_HORIZONTAL
        tip.isSingleLine = false
        val tipLp = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )
        tip.layoutParams = tipLp
        return tip
    }

    private fun setupScrollBar(view: MaxHeightScrollView) {
        view.isVerticalScrollBarEnabled = true
        // Fading and its delays are turned off, so the scrollbar stays visible whenever the tip
        // overflows, which shows that the text scrolls.
        view.isScrollbarFadingEnabled = false
        view.isVerticalFadingEdgeEnabled = false
        view.scrollBarDefaultDelayBeforeFade = 0
        view.scrollBarFadeDuration = 0
        view.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
        // Setting a custom thumb drawable needs API 29 (Q). Older devices keep the default thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val scrollBarWidth = 6
            val scrollBarWidthPx = getPx(scrollBarWidth)
            val color = Colors.SUBTITLE_TEXT
            val scrollBarDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                // 使用副标题颜色，透明度约30%
                setColor(((0x4D shl 24) or (color and 0xFFFFFF)))
                setSize(scrollBarWidthPx, scrollBarWidthPx)
                // A corner radius of half the 6-design-px size makes the thumb pill-shaped.
                cornerRadius = (scrollBarWidthPx / 2).toFloat()
            }
            view.verticalScrollbarThumbDrawable = scrollBarDrawable
        }
    }

    /**
     * 是否需要更多的行距（NAP 下的韩语）
     */
    private fun needMoreSpace(): Boolean {
        // Any failure while reading caller info counts as "no extra spacing".
        return try {
            // Both "ko" and "ko-kr" match after lowercasing, so "KO-KR" counts too. The language
            // must match and isNap() must be true.
            SDKInfo.getCallerInfo().language.lowercase(Locale.ROOT)
                .let { TextUtils.equals(it, "ko") || TextUtils.equals(it, "ko-kr") }
                    && SDKInfo.isNap()
        } catch (ignored: Throwable) {
            false
        }
    }

    /**
     * The first string labels the left-hand cancel button and the second the right-hand confirm
     * button.
     */
    private fun createBottomView(
        context: Context, cancelBtnText: String, confirmBtnText: String
    ): RelativeLayout {
        // Fixed 80-high row spanning the card's 490 content width. The two 230-wide buttons pinned
        // to opposite edges leave a 30 gap between them.
        val bottom = RelativeLayout(context)
        val bottomLp = LinearLayout.LayoutParams(
            LayoutParams.MATCH_PARENT,
            getPx(80)
        )
        bottomLp.topMargin = getPx(40)
        bottom.layoutParams = bottomLp
        val cancel = Button(context)
        cancel.id = R.id.button_oversea_two_bt_cancel
        val cancelLp =
            LayoutParams(getPx(230), LayoutParams.MATCH_PARENT)
        cancelLp.addRule(ALIGN_PARENT_LEFT)
        cancel.layoutParams = cancelLp
        cancel.text = cancelBtnText
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(Text.SIZE_28).toFloat())
        cancel.setTextColor(Colors.BTN_TEXT_SECONDARY)
        // Padding is zeroed so the label can use the full 230 width inside the nine-patch
        // background.
        cancel.setPadding(0, 0, 0, 0)
        cancel.setOnClickListener {
            listener?.onCancelButtonClick()
        }
        bottom.addView(cancel)
        val cancelNormalDrawable =
            StretchableDrawableUtils.createNinePatch(
                getContext(),
                Icon.getIcon("sdk/img/m_btn_secondary_default.png"),
                getPx(80)
            )
        val cancelPressDrawable = StretchableDrawableUtils.createNinePatch(
            getContext(),
            Icon.getIcon("sdk/img/m_btn_secondary_pressed.png"),
            getPx(80)
        )
        // The selector switches between the default and pressed nine-patches, both stretched to
        // the 80 button height.
        val cancelBg = DrawableUtils.newSelector(cancelNormalDrawable, cancelPressDrawable)
        cancel.setBackgroundDrawable(cancelBg)
        // Clearing the animator leaves the selector drawable as the only visual response to
        // presses.
        cancel.stateListAnimator = null
        // Unlike cancel, confirm gets no background here. It keeps whatever MainStyleButton
        // provides.
        val confirm: Button = MainStyleButton(context)
        confirm.id = R.id.button_oversea_two_bt_confirm
        val confirmLp =
            LayoutParams(getPx(230), LayoutParams.MATCH_PARENT)
        confirmLp.addRule(ALIGN_PARENT_RIGHT)
        confirm.layoutParams = confirmLp
        confirm.text = confirmBtnText
        confirm.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPx(Text.SIZE_28).toFloat())
        confirm.setTextColor(Colors.BTN_TEXT_PRIMARY)
        confirm.setOnClickListener {
            listener?.onConfirmButtonClick()
        }
        // Only under isNap(), confirm's text colour changes on press and returns to white on
        // release.
        if (SDKInfo.isNap()) {
            confirm.setOnTouchListener { _, me ->
                if (me.action == MotionEvent.ACTION_DOWN) {
                    confirm.setTextColor(0xFF333333.toInt())
                } else if (me.action == MotionEvent.ACTION_UP) {
                    confirm.setTextColor(Color.WHITE)
                }
                // Returning false leaves the event unconsumed, so the click listener and the
                // pressed state still work.
                return@setOnTouchListener false
            }
        }
        bottom.addView(confirm)
        return bottom
    }

    /**
     * Every size in this layout goes through here, so changing the scaling changes the whole
     * dialog consistently.
     */
    private fun getPx(designPx: Int): Int {
        return ScreenUtils.getDesignPx(getContext(), designPx)
    }

    /**
     * The parameter is the nested OnClickListener type, so this overloads View.setOnClickListener
     * rather than replacing it. Passing null mutes both buttons.
     */
    fun setOnClickListener(listener: OnClickListener?) {
        this.listener = listener
    }

    /**
     * The cancel button calls onCancelButtonClick and the confirm button calls
     * onConfirmButtonClick, each once per click.
     */
    interface OnClickListener {
        fun onCancelButtonClick()

        fun onConfirmButtonClick()
    }
}
