/*
 * An immutable engine setting for the game log plugin, built by Builder. The engine defaults to
 * Unity until setEngineType changes it.
 */
package com.landaren.astrolabe.gamelog_plugin

class GameLogConfig private constructor(builder: Builder) {
    val engineType: EngineType = builder.engineType

    class Builder {
        var engineType = EngineType.Unity
            private set

        fun setEngineType(engineType: EngineType) = apply { this.engineType = engineType }

        fun build() = GameLogConfig(this)
    }
}
