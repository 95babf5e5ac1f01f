package com.torvinor.module.ua.view

import android.content.Context
import android.view.View
import android.widget.LinearLayout

/** A linear layout that is never taller than maxHeight px. */
class MaxHeightLinearLayout(context: Context, private val maxHeight: Int) : LinearLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, capped(heightMeasureSpec, maxHeight))
    }
}

/** The height spec limited to at most maxHeight px. */
internal fun capped(heightMeasureSpec: Int, maxHeight: Int): Int {
    val size = View.MeasureSpec.getSize(heightMeasureSpec)
    return when (View.MeasureSpec.getMode(heightMeasureSpec)) {
        View.MeasureSpec.UNSPECIFIED -> View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
        else -> View.MeasureSpec.makeMeasureSpec(minOf(size, maxHeight), View.MeasureSpec.getMode(heightMeasureSpec))
    }
}
