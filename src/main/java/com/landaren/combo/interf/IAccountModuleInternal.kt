package com.landaren.combo.interf

/**
 * What the SDK's own code may do to the login module beyond the game's calls.
 */
interface IAccountModuleInternal {
    /** Forgets the signed-in account, as when the server no longer accepts its token. */
    fun invalidLoginState()
}
