/*
 * Builds a centered, dialog-style permission notice entirely in code: a vertical card with an
 * optional title, a height-capped scrolling body holding a description and required/optional
 * permission sections, and an optional confirm button. Text, visibility and the button action all
 * come from the replaceable UI element manager under "Combo.KoreaPermissions.*" keys. The whole
 * view tree is built once in init, and while the permission rows are built, any http/https icons
 * are queued in remoteIcons. Those icons are fetched only in onAttachedToWindow. Each detach bumps
 * a generation counter and cancels pending calls, so late callbacks throw their bitmaps away.
 * Dialog width and column count follow the screen width in dp, and the scroll cap is the screen
 * height minus the fixed chrome around it.
 */
package com.torvinor.module.ua.korea.view

import android.content.Context
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Build
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView

import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.ua.R
import com.torvinor.module.ua.korea.KoreaPermission
import com.torvinor.module.ua.korea.KoreaPermissionGroup
import com.torvinor.module.ua.korea.KoreaPermissionIconLoader
import com.torvinor.module.ua.korea.KoreaPermissionsI18n
import com.torvinor.module.ua.utils.UPTools
import com.torvinor.module.ua.view.MaxHeightLinearLayout
import com.torvinor.module.ua.view.MaxHeightScrollView
import com.torvinor.support.base.Icon
import com.torvinor.support.base.UIConfigCenter
import com.torvinor.support.base.utils.StretchableDrawableUtils
import com.torvinor.support.base.view.WordWrapTextView
import com.landaRen.support.utils.DrawableUtils
import com.landaRen.support.utils.ScreenUtils
import com.landaren.combo.font.ComboFontManager
import com.landaren.combo.plugin.ui.ReplaceableUIManager

import okhttp3.Call

import org.json.JSONObject

import kotlin.math.min

/**
 * Either group may be null or empty; a null or empty group's section and the divider are left out,
 * and rows are built from an empty list.
 */
class KoreaPermissionsLayout(
    context: Context,
    private val requiredGroup: KoreaPermissionGroup?,
    private val optionalGroup: KoreaPermissionGroup?
) : RelativeLayout(context) {

    //需要异步加载的远程图标
    private data class RemoteIcon(
        val url: String,
        val image: ImageView,
        val container: View,
        val hasFallback: Boolean
    )

    /**
     * Single lookup point for element text, visibility checks and the confirm button's invocation;
     * the keys used here must match the ones the manager registers.
     */
    private val elementsManager = ReplaceableUIManager.getInterfaceEvent("Combo.KoreaPermissions").elementsManager()
    /**
     * Filled only while create() builds rows and never cleared, so every attach requests the whole
     * list again.
     */
    private val remoteIcons = mutableListOf<RemoteIcon>()
    /**
     * Holds only calls started since the last detach; onDetachedFromWindow cancels and clears
     * them.
     */
    private val iconCalls = mutableListOf<Call>()
    //每次 attach/detach 递增，用于丢弃过期的图标回调
    private var iconGeneration = 0

    init {
        create()
    }

    /**
     * Child order in the card is title, scrolling content, then button. The content scroll view is
     * added when the description is visible or either group has permissions, even if element
     * checks later hide every section inside it.
     */
    private fun create() {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val parent = createParent()
        if (UPTools.checkElementVisibility(elementsManager, "Combo.KoreaPermissions.Title")) {
            parent.addView(createTitle())
        }
        if (UPTools.checkElementVisibility(elementsManager, "Combo.KoreaPermissions.Description")
            || (!requiredGroup?.permissions.isNullOrEmpty() || !optionalGroup?.permissions.isNullOrEmpty())
        ) {
            parent.addView(createContentScrollView())
        }
        if (UPTools.checkElementVisibility(elementsManager, "Combo.KoreaPermissions.ConfirmButton")) {
            parent.addView(createConfirmButton())
        }
        addView(parent)
        // Runs after every child has been added to this layout, so the font is applied with the
        // full tree in place.
        setFont()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each callback captures the generation current at its request; a later detach or
        // re-attach changes iconGeneration and makes the captured value stale.
        val generation = ++iconGeneration
        remoteIcons.forEach { icon ->
            val call = KoreaPermissionIconLoader.load(icon.url) { bitmap ->
                //回调已过期或视图已移除时回收位图
                if (generation != iconGeneration || !icon.image.isAttachedToWindow) {
                    bitmap?.recycle()
                    return@load
                }
                // A null bitmap with a local fallback leaves the local drawable showing; with no
                // fallback the 32dp icon circle is hidden so the text shifts left.
                if (bitmap != null) {
                    icon.image.setImageBitmap(bitmap)
                } else if (!icon.hasFallback) {
                    icon.container.visibility = View.GONE
                }
            }
            // Only non-null calls can be tracked, so a load that returns no call cannot be
            // cancelled on detach.
            call?.let { iconCalls.add(it) }
        }
    }

    /**
     * The increment comes before cancelling so that a callback arriving after this point fails the
     * generation check and recycles its bitmap.
     */
    override fun onDetachedFromWindow() {
        //取消所有未完成的图标请求
        iconGeneration++
        iconCalls.forEach { it.cancel() }
        iconCalls.clear()
        super.onDetachedFromWindow()
    }
    /**
     * Truncates rather than rounds: at density 2.625, dp(21) is 55.125 and becomes 55, and dp(24)
     * is exactly 63.
     */
    private fun dp(value: Int): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.toFloat(), resources.displayMetrics).toInt()
    }

    /**
     * A 1080px-wide screen at density 2.625 gives 411dp.
     */
    private fun screenWidthDp(): Int {
        return (ScreenUtils.getScreenWidth(context) / resources.displayMetrics.density).toInt()
    }

    /**
     * With the 492dp threshold, a 411dp portrait phone is narrow (one column, 460dp target), while
     * 2400px at density 2.625 (914dp) is wide (two columns, 600dp target).
     */
    private fun isWideLayout(): Boolean = screenWidthDp() > TWO_COLUMN_WIDTH_THRESHOLD_DP

    private fun createParent(): ViewGroup {
        val horizontalMargin = dp(SCREEN_EDGE_MARGIN_DP)
        val verticalMargin = dp(SCREEN_EDGE_MARGIN_DP)
        val targetWidth = dp(if (isWideLayout()) LANDSCAPE_DIALOG_MAX_WIDTH_DP else PORTRAIT_DIALOG_WIDTH_DP)
        // Example at density 2.625: margins are 84px each. On a 1080px screen, min(1080-168=912,
        // dp(460)=1207) gives 912. On a 2400px screen, min(2232, dp(600)=1575) gives 1575.
        val layoutWidth = min(
            ScreenUtils.getScreenWidth(context) - horizontalMargin * 2,
            targetWidth
        )
        // The same margin subtraction is repeated in scrollMaxHeight, so the two must change
        // together.
        val layoutHeight = ScreenUtils.getScreenHeight(context) - verticalMargin * 2
        val container = MaxHeightLinearLayout(context, layoutHeight)
        container.id = R.id.layout_korea_permissions
        container.orientation = LinearLayout.VERTICAL
        container.layoutParams = LayoutParams(layoutWidth, LayoutParams.WRAP_CONTENT).apply {
            addRule(CENTER_IN_PARENT, TRUE)
        }
        // This 24dp padding is counted twice (top and bottom) in scrollMaxHeight's reserved
        // height.
        container.setPadding(dp(PADDING_DP), dp(PADDING_DP), dp(PADDING_DP), dp(PADDING_DP))
        container.background = DrawableUtils.createNinePatch(
            context,
            Icon.getIcon("sdk/img/m_alert_bg_primary_default.png")
        )
        return container
    }

    private fun createTitle(): TextView {
        return TextView(context).apply {
            id = R.id.text_korea_permissions_title
            text = elementsManager.getElement("Combo.KoreaPermissions.Title").text
            // The 21dp size is measured again in scrollMaxHeight with a plain Paint, so the two
            // must stay equal.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(21).toFloat())
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = Gravity.START
            }
            gravity = Gravity.START
            setTextColor(UIConfigCenter.Colors.TITLE_TEXT)
        }
    }

    private fun createContentScrollView(): ScrollView {
        val maxScrollHeight = scrollMaxHeight()
        return MaxHeightScrollView(context, maxScrollHeight).apply {
            isVerticalScrollBarEnabled = true
            // Disabling fading and setting zero delay and duration keep the scrollbar visible at
            // all times, which shows the user that more content exists.
            isScrollbarFadingEnabled = false
            isVerticalFadingEdgeEnabled = false
            scrollBarDefaultDelayBeforeFade = 0
            scrollBarFadeDuration = 0
            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            //自定义滚动条样式需要 API 29
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The 2dp right inset moves the thumb in from the card's right edge.
                verticalScrollbarThumbDrawable = InsetDrawable(
                    scrollThumbDrawable(),
                    0,
                    0,
                    dp(2),
                    0
                )
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                // This 16dp gap is one of the two dp(16) values reserved in scrollMaxHeight.
                topMargin = dp(16)
            }
            addView(createContentContainer())
        }
    }

    /**
     * Example at density 2.625 on a 2340px-tall screen: available is 2340-168=2172. Reserved is
     * padding 126, plus about 70 for the title (font spacing at 55px plus 5), plus 84 for two
     * gaps, plus 105 for the button, about 385, leaving about 1787. Title and button are reserved
     * whether or not they are shown. A very short screen clamps the result to 0.
     */
    private fun scrollMaxHeight(): Int {
        //可用高度减去内边距、标题、间距和按钮
        val screenHeight = ScreenUtils.getScreenHeight(context) - dp(SCREEN_EDGE_MARGIN_DP) * 2
        val titleHeight = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = dp(21).toFloat()
        }.fontSpacing.toInt() + dp(2)
        val reservedHeight = dp(PADDING_DP) * 2 +
            titleHeight +
            dp(16) * 2 +
            dp(BUTTON_HEIGHT_DP)
        return (screenHeight - reservedHeight).coerceAtLeast(0)
    }

    private fun scrollThumbDrawable(): Drawable {
        val thumbWidth = dp(6)
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // An ARGB color: alpha 0x1A is 26/255, about 10% opaque black.
            setColor(0x1A000000)
            setSize(thumbWidth, thumbWidth)
            // A radius of half the 6dp width gives the thumb rounded, pill-shaped ends.
            cornerRadius = (thumbWidth / 2).toFloat()
        }
    }

    private fun createContentContainer(): ViewGroup {
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        if (UPTools.checkElementVisibility(elementsManager, "Combo.KoreaPermissions.Description")) {
            container.addView(createDescription())
        }

        // A section needs the element check on both its title key and its list key to pass, and a
        // non-empty list; the title and rows are added or skipped together.
        if (UPTools.checkElementVisibility(elementsManager, "Combo.KoreaPermissions.RequiredTitle", "Combo.KoreaPermissions.RequiredPermissionList")
            && !requiredGroup?.permissions.isNullOrEmpty()
        ) {
            container.addView(createSectionTitle(KoreaPermissionsI18n.requiredTitle()))
            container.addView(createPermissionRows(requiredGroup?.permissions))
        }
        // The divider stands only between two sections that are both shown.
        if (!requiredGroup?.permissions.isNullOrEmpty()
            && !optionalGroup?.permissions.isNullOrEmpty()
            && UPTools.checkElementVisibility(elementsManager, "Combo.KoreaPermissions.RequiredTitle", "Combo.KoreaPermissions.RequiredPermissionList")
            && UPTools.checkElementVisibility(elementsManager, "Combo.KoreaPermissions.OptionalTitle", "Combo.KoreaPermissions.OptionalPermissionList")
        ) {
            container.addView(createDivider())
        }

        if (UPTools.checkElementVisibility(elementsManager, "Combo.KoreaPermissions.OptionalTitle", "Combo.KoreaPermissions.OptionalPermissionList")
            && !optionalGroup?.permissions.isNullOrEmpty()
        ) {
            container.addView(createSectionTitle(KoreaPermissionsI18n.optionalTitle()))
            container.addView(createPermissionRows(optionalGroup?.permissions))
        }

        return container
    }

    private fun createDescription(): TextView {
        return WordWrapTextView(context).apply {
            id = R.id.text_korea_permissions_desc
            text = elementsManager.getElement("Combo.KoreaPermissions.Description").text
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(14).toFloat())
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setTextColor(UIConfigCenter.Colors.SUBTITLE_TEXT)
            // Adds 4dp of extra spacing and a 1.2 multiplier per line, making the description
            // looser than the permission text.
            setLineSpacing(dp(4).toFloat(), 1.2F)
        }
    }

    private fun createSectionTitle(text: String): TextView {
        return TextView(context).apply {
            this.text = text
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(21).toFloat())
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(18)
            }
            setTextColor(UIConfigCenter.Colors.TITLE_TEXT)
            typeface = Typeface.DEFAULT_BOLD
        }
    }

    /**
     * Each row is a horizontal LinearLayout whose items split the width by weight; a 12dp bottom
     * margin separates rows.
     */
    private fun createPermissionRows(permissions: List<KoreaPermission>?): ViewGroup {
        val rows = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(12)
            }
        }

        val wide = isWideLayout()
        //宽屏每行两项，否则每行一项
        val groupedItems = if (wide) {
            // chunked(2) pairs items in order: 5 permissions give rows of 2, 2 and 1, and only the
            // last row gets a placeholder.
            permissions.orEmpty().chunked(2)
        } else {
            permissions.orEmpty().map { listOf(it) }
        }

        groupedItems.forEach { row ->
            val rowLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    bottomMargin = dp(12)
                }
            }
            row.forEachIndexed { index, permission ->
                val itemParams = LinearLayout.LayoutParams(
                    0,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    1f
                ).apply {
                    // Only the second item in a row gets a 16dp start margin, which acts as the
                    // gutter between the two columns.
                    if (index > 0) marginStart = dp(16)
                }
                rowLayout.addView(createPermissionItem(permission).apply {
                    layoutParams = itemParams
                })
            }
            //宽屏下单项行补一个不可见占位，保持两列宽度一致
            if (wide && row.size == 1) {
                val placeholder = View(context).apply {
                    // Weight 1 with zero size makes the placeholder take the empty second column's
                    // share, so a lone item gets the same weight as items in full rows.
                    layoutParams = LinearLayout.LayoutParams(0, 0, 1f)
                    visibility = View.INVISIBLE
                }
                rowLayout.addView(placeholder)
            }
            rows.addView(rowLayout)
        }
        return rows
    }

    private fun createPermissionItem(item: KoreaPermission): View {
        val itemLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }

        val localIconName = item.iconPath()
        val remoteIconUrl = item.icon?.takeIf {
            it.startsWith("https://", ignoreCase = true) ||
                it.startsWith("http://", ignoreCase = true)
        }
        // The icon circle is considered only when a local name or a remote URL exists; otherwise
        // the text column starts at the item's left edge.
        if (!localIconName.isNullOrEmpty() || remoteIconUrl != null) {
            val container = LinearLayout(context).apply {
                layoutParams = LinearLayout.LayoutParams(dp(32), dp(32))
                gravity = Gravity.CENTER
                background = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = (dp(32) / 2).toFloat()
                    setColor(UIConfigCenter.Colors.MODULE_FILL)
                }
            }
            val imageView = ImageView(context).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
            }
            //本地图标作为远程图标加载前的占位
            val iconDrawable = localIconName?.let {
                try {
                    // A failed local load is logged and treated as having no local icon.
                    DrawableUtils.getDrawable(context, it, dp(20), dp(20))
                } catch (e: RuntimeException) {
                    ComboLog.i("KoreaPermissions icon load failed", e)
                    null
                }
            }
            // If the local icon fails and no URL exists, the prepared container is dropped and the
            // item has no icon.
            if (iconDrawable != null || remoteIconUrl != null) {
                imageView.setImageDrawable(iconDrawable)
                container.addView(imageView, LinearLayout.LayoutParams(dp(20), dp(20)))
                itemLayout.addView(container)
                (container.layoutParams as? LinearLayout.LayoutParams)?.marginEnd = dp(12)
                // hasFallback records whether a local drawable is showing; onAttachedToWindow uses
                // it to decide whether a failed remote load hides the circle.
                remoteIconUrl?.let { remoteIcons.add(RemoteIcon(it, imageView, container, iconDrawable != null)) }
            }
        }

        // Width 0 with weight 1 makes the text column fill whatever space the icon circle leaves.
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1f
            )
        }
        val title = TextView(context).apply {
            text = item.title.orEmpty()
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(14).toFloat())
            setTextColor(UIConfigCenter.Colors.TITLE_TEXT)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        content.addView(title)
        // The description line and its 4dp top gap appear only for a non-empty desc; a null or
        // empty one leaves just the title.
        if (!TextUtils.isEmpty(item.desc)) {
            content.addView(TextView(context).apply {
                text = item.desc
                setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(14).toFloat())
                setTextColor(UIConfigCenter.Colors.SUBTITLE_TEXT)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                (layoutParams as LinearLayout.LayoutParams).topMargin = dp(4)
            })
        }
        itemLayout.addView(content)
        return itemLayout
    }

    private fun createDivider(): View {
        return View(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1)
            ).apply {
                topMargin = dp(18)
            }
            setBackgroundColor(UIConfigCenter.Colors.VERTICAL_LINE)
        }
    }

    private fun createConfirmButton(): Button {
        return Button(context).apply {
            id = R.id.button_korea_permissions_confirm
            // Removing the state list animator drops Button's default elevation and press
            // animation, so only the nine-patch backgrounds show state.
            stateListAnimator = null
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(BUTTON_HEIGHT_DP)
            ).apply {
                topMargin = dp(16)
            }
            text = elementsManager.getElement("Combo.KoreaPermissions.ConfirmButton").text
            setTextColor(UIConfigCenter.Colors.BTN_TEXT_PRIMARY)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(16).toFloat())
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, 0)
            val pressed = StretchableDrawableUtils.createNinePatch(
                context,
                "sdk/img/m_btn_primary_pressed.png",
                dp(BUTTON_HEIGHT_DP)
            )
            var background = StretchableDrawableUtils.createNinePatch(
                context,
                "sdk/img/m_btn_primary_default.png",
                dp(BUTTON_HEIGHT_DP)
            )
            // Without a pressed image the button keeps the plain default background and has no
            // pressed look.
            if (pressed != null) {
                background = DrawableUtils.newSelector(background, pressed)
            }
            this.background = background
            // Each click looks the element up again and invokes it with an empty JSONObject and a
            // null second argument.
            setOnClickListener {
                elementsManager.getElement("Combo.KoreaPermissions.ConfirmButton")
                    .invocation.invoke(JSONObject(), null)
            }
        }
    }

    private fun setFont() {
        // Any failure while resolving or applying the font is logged at debug level and ignored,
        // and the views keep their default typefaces.
        try {
            val path = ComboFontManager.getFontEntirePath(context, KoreaPermissionsI18n.FONT_LANGUAGE)
            val typeface = ComboFontManager.createTypeface(context, KoreaPermissionsI18n.FONT_LANGUAGE)
            ComboFontManager.applyFont(this, path, typeface)
        } catch (e: Exception) {
            ComboLog.d(e.message.orEmpty())
        }
    }

    /**
     * All sizes are in dp and go through dp() before use.
     */
    companion object {
        const val PADDING_DP = 24
        const val PORTRAIT_DIALOG_WIDTH_DP = 460
        const val LANDSCAPE_DIALOG_MAX_WIDTH_DP = 600
        const val SCREEN_EDGE_MARGIN_DP = 32
        const val BUTTON_HEIGHT_DP = 40
        const val TWO_COLUMN_WIDTH_THRESHOLD_DP = 492
    }
}
