package com.landaRen.support.utils

import android.content.Context

object ScreenUtils {
    /** The short side of the screen that the SDK's screens are drawn for, in design px. */
    private const val DESIGN_SHORT_SIDE = 720f

    @JvmStatic
    fun getScreenWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    @JvmStatic
    fun getScreenHeight(context: Context): Int = context.resources.displayMetrics.heightPixels

    /** Design px to screen px: the design's short side maps onto this screen's short side. */
    @JvmStatic
    fun getDesignPx(context: Context, designPx: Float): Int =
        (designPx * minOf(getScreenWidth(context), getScreenHeight(context)) / DESIGN_SHORT_SIDE).toInt()

    @JvmStatic
    fun getDesignPx(context: Context, designPx: Int): Int = getDesignPx(context, designPx.toFloat())
}
