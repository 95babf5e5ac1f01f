/*
 * Holds the screen colours as ARGB Int constants shared by the SDK's views.
 */
package com.torvinor.support.base

/**
 * The SDK's own screen colours (ARGB).
 */
object UIConfigCenter {
    object Colors {
        /**
         * 0xFF222222 is a Long literal in Kotlin; toInt() keeps its low 32 bits, a negative Int
         * that Android colour setters accept.
         */
        const val TITLE_TEXT: Int = 0xFF222222.toInt()
        const val SUBTITLE_TEXT: Int = 0xFF555555.toInt()
        const val MODULE_FILL: Int = 0xFFE8ECF2.toInt()
        const val VERTICAL_LINE: Int = 0xFFD8D8D8.toInt()
        const val BTN_TEXT_PRIMARY: Int = 0xFFFFFFFF.toInt()
        const val BTN_TEXT_SECONDARY: Int = 0xFF222222.toInt()
        const val LINK_TEXT: Int = 0xFF2F6FD6.toInt()
        const val WARNING_TEXT: Int = 0xFFE8A33D.toInt()
    }
}
