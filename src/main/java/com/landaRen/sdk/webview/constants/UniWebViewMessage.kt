package com.landaRen.sdk.webview.constants

object UniWebViewMessage {

    /**
     * js跳转静音
     */
    const val MUTEBGM = "uniwebview://mutebgm"

    /**
     * js跳转恢复静音
     */
    const val UNMUTEBGM = "uniwebview://unmutebgm"
}
