package com.landaRen.sdk.webview.constants

object Window {

    /**
     * The orientation that the game asks for a web view, as the text it passes.
     */
    enum class WinDirection(private val value: String) {
        LANDSCAPE("landscape"),
        PORTRAIT("portrait");

        fun get(): String = value
    }
}
