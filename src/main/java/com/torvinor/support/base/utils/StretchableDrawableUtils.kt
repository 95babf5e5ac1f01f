package com.torvinor.support.base.utils

import android.content.Context
import android.graphics.drawable.Drawable
import com.landaRen.support.utils.DrawableUtils

object StretchableDrawableUtils {
    /**
     * The image at the asset path, stretched to any width at the given height; null when the
     * asset is missing.
     */
    @JvmStatic
    fun createNinePatch(context: Context, path: String, height: Int): Drawable? =
        DrawableUtils.createNinePatch(context, path)?.apply {
            setBounds(0, 0, intrinsicWidth, height)
        }
}
