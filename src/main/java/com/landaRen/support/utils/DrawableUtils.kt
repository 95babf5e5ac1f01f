package com.landaRen.support.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.NinePatch
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.NinePatchDrawable
import android.graphics.drawable.StateListDrawable
import com.torvinor.framework.utils.ComboLog
import java.io.IOException

/**
 * Drawables from the SDK's images in the assets.
 */
object DrawableUtils {

    /**
     * The image at the asset path as a drawable that stretches to its view: a nine-patch when the
     * image carries its stretch areas, else the plain image. Null when the asset is missing.
     */
    @JvmStatic
    fun createNinePatch(context: Context, path: String): Drawable? {
        val bitmap = try {
            context.assets.open(path).use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            ComboLog.i("image $path is missing", e)
            null
        } ?: return null
        val chunk = bitmap.ninePatchChunk
        return if (chunk != null && NinePatch.isNinePatchChunk(chunk)) {
            NinePatchDrawable(context.resources, bitmap, chunk, android.graphics.Rect(), null)
        } else {
            BitmapDrawable(context.resources, bitmap)
        }
    }

    /** The image at the asset path at the given size; null when the asset is missing. */
    @JvmStatic
    fun getDrawable(context: Context, path: String, width: Int, height: Int): Drawable? =
        createNinePatch(context, path)?.apply { setBounds(0, 0, width, height) }

    /** A drawable that shows the pressed one while pressed and the normal one otherwise. */
    @JvmStatic
    fun newSelector(normal: Drawable?, pressed: Drawable?): Drawable = StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_pressed), pressed)
        addState(intArrayOf(), normal)
    }
}
