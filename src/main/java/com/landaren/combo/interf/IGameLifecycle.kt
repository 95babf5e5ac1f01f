package com.landaren.combo.interf

/**
 * The game's own stages, forwarded by the framework to each module that implements this.
 */
interface IGameLifecycle {
    fun onGameInitStart()

    fun onGameInitSuccess()

    fun onGameEnter(userId: String, region: String)

    fun onGameExit()

    fun onGameReconnection()
}
