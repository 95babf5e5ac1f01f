package com.torvinor.support.base.view

import android.content.Context
import android.graphics.text.LineBreakConfig
import android.os.Build
import android.widget.TextView

/**
 * A text view that breaks lines between words, also in Korean and other scripts that Android
 * would otherwise break between any two syllables.
 */
class WordWrapTextView(context: Context) : TextView(context) {
    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            lineBreakWordStyle = LineBreakConfig.LINE_BREAK_WORD_STYLE_PHRASE
        }
    }
}
