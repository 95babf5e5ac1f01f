package com.landaRen.support.utils

import java.util.IllegalFormatException

object StringUtils {

    /**
     * The template with its %s placeholders filled in order; arguments beyond the placeholders
     * are left out. A template the arguments do not fit is given back as it is.
     */
    @JvmStatic
    fun safeFormat(format: String, vararg args: Any?): String = try {
        String.format(format, *args)
    } catch (e: IllegalFormatException) {
        LogUtils.w("cannot format $format", e)
        format
    }
}
