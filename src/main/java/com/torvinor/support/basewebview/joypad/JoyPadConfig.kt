package com.torvinor.support.basewebview.joypad

/**
 * Whether the game is played with a joypad, so web views take key focus for the page.
 */
object JoyPadConfig {
    var joyPadComboEnable: Boolean = false
}
