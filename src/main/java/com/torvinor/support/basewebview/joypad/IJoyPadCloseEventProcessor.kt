package com.torvinor.support.basewebview.joypad

/**
 * Handles the joypad's close key on a web screen; true when it was consumed.
 */
interface IJoyPadCloseEventProcessor {
    fun onJoyPadCloseEvent(): Boolean
}
