package com.torvinor.support.base

object Tools {
    private val UNICODE_ESCAPE = Regex("\\\\u([0-9a-fA-F]{4})")

    /** Turns each \uXXXX escape in the text into its character; other text stays as it is. */
    @JvmStatic
    fun unicodeToCn(text: String): String =
        UNICODE_ESCAPE.replace(text) { it.groupValues[1].toInt(16).toChar().toString() }
}
