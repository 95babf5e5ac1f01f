package com.landaren.astrolabe.core

/** How Astrolabe runs: RELEASE for players, DEBUG while the game is developed. */
enum class Mode {
    RELEASE, DEBUG
}
