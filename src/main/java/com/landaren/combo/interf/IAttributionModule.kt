package com.landaren.combo.interf

/**
 * The attribution module as the game reaches it: the CPS info and the game's own events.
 */
interface IAttributionModule : IComboModuleInterfaceRoot, IGameLifecycle {
    fun setCpsInfo(registerCps: String?, cps: String?)

    fun reportAttribution(eventName: String, params: Map<String, String>)
}
