package com.torvinor.module.ua.view

import android.content.Context
import android.widget.ScrollView

/** A scroll view that is never taller than maxHeight px; its content scrolls beyond that. */
class MaxHeightScrollView(context: Context, private val maxHeight: Int) : ScrollView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, capped(heightMeasureSpec, maxHeight))
    }
}
