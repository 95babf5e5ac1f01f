package com.landaren.combo.info

/** What the game told the SDK about itself at start: the language it runs in. */
class CallerInfo(@Volatile var language: String)
