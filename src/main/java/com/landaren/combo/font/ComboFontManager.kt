package com.landaren.combo.font

import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.landaren.combo.info.SDKInfo
import java.io.IOException

/**
 * The fonts that the SDK ships per language, in the assets as sdk/font/<language>.ttf.
 */
object ComboFontManager {
    private const val FONT_FOLDER = "sdk/font/"

    /** The asset path of the language's font; null when the SDK ships none for it. */
    @JvmStatic
    fun getFontEntirePath(context: Context, language: String): String? {
        val path = "$FONT_FOLDER$language.ttf"
        return try {
            context.assets.open(path).close()
            path
        } catch (e: IOException) {
            null
        }
    }

    @JvmStatic
    fun createTypeface(context: Context, language: String): Typeface? =
        getFontEntirePath(context, language)?.let { Typeface.createFromAsset(context.assets, it) }

    /** The font of the game's language. */
    @JvmStatic
    fun getFontEntirePath(context: Context): String? = getFontEntirePath(context, SDKInfo.getCallerInfo().language)

    @JvmStatic
    fun createTypeface(context: Context): Typeface? = createTypeface(context, SDKInfo.getCallerInfo().language)

    /** Sets the typeface on every text view in the view tree, keeping each one's bold/italic. */
    @JvmStatic
    fun applyFont(view: View, path: String?, typeface: Typeface?) {
        if (path == null || typeface == null) {
            return
        }
        when (view) {
            is TextView -> view.setTypeface(typeface, view.typeface?.style ?: Typeface.NORMAL)
            is ViewGroup -> for (i in 0 until view.childCount) applyFont(view.getChildAt(i), path, typeface)
        }
    }
}
