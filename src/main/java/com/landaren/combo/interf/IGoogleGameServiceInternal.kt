package com.landaren.combo.interf

/** The Play Games module: sign-in and its login entry, on the module lifecycle. */
interface IGoogleGameServiceInternal : IComboModuleInterfaceRoot, IGameLifecycle {

    /** True when the Play Games SDK is ready and the player is not signed in. */
    fun checkShowGoogleGameServiceLoginEntry(callback: (Boolean) -> Unit)

    /** True when the player is signed in already or signs in now. */
    fun loginGoogleGameService(callback: (Boolean) -> Unit)
}
