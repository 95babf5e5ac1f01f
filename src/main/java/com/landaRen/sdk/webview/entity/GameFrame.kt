package com.landaRen.sdk.webview.entity

/**
 * Where the game places a web view on its screen, in pixels.
 */
data class GameFrame(
    val x: Float,
    val y: Float,
    val width: Int,
    val height: Int
)
