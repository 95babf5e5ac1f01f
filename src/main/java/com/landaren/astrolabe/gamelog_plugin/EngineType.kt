package com.landaren.astrolabe.gamelog_plugin

/** The engine of the game whose logs are reported. */
enum class EngineType {
    Unity, Unreal
}
