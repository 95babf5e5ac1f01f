package com.landaRen.support.utils

object MessageUtils {
    /** "title: reason", with the error's kind and message after it when there is one. */
    @JvmStatic
    @JvmOverloads
    fun makeMessage(title: String, reason: String, t: Throwable? = null): String =
        "$title: $reason" + (t?.let { " (${it.javaClass.simpleName}: ${it.message})" } ?: "")
}
