package com.torvinor.support.base.utils

object Utility {
    /** True when the text is a whole number that fits an Int, e.g. "2" or "-1"; false for null. */
    @JvmStatic
    fun numberValid(text: String?): Boolean = text?.toIntOrNull() != null
}
