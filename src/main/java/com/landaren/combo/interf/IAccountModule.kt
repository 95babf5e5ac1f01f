/*
 * Inherits the start-up calls of IComboModuleInterfaceRoot and the game stages of IGameLifecycle,
 * so one implementation serves both. The has-checks pair with open calls: hasCustomerService with
 * openCustomerService, hasForum with openForum, hasScanLogin with openScanCode.
 */
package com.landaren.combo.interf

/**
 * The login module: the game tells it who is signed in (setAccount) and reads the login data
 * back; logout forgets the account.
 */
interface IAccountModule : IComboModuleInterfaceRoot, IGameLifecycle {

    /**
     * As a data class, two LoginData values with equal fields compare equal, and copy can change a
     * single field.
     */
    data class LoginData(
        val comboId: String?,
        val openId: String?,
        val token: String?,
        val heartBeat: Boolean,
        val guest: Boolean,
        val isNewAccount: Boolean,
        val accountType: Int,
        val channelToken: String?,
        val data: String?
    )

    /**
     * Only onSuccess is declared here; the exit and notify callback interfaces below declare no
     * members.
     */
    interface ILogoutCallback {
        fun onSuccess()
    }

    interface IExitCallback

    interface IMiHoYoSDKNotifyCallback

    fun getLoginData(): LoginData?

    fun setAccount(uid: String?, token: String?, account: String?)

    fun logout(callback: ILogoutCallback)

    fun logoutWithoutConfirm(callback: ILogoutCallback)

    fun getAccountName(): String

    fun registerNotifyCallback(callback: IMiHoYoSDKNotifyCallback)

    fun createRole()

    fun exitGame(callback: IExitCallback)

    fun gameReconnection()

    fun getRoleId(): String?

    fun getRoleLevel(): String?

    fun getServerId(): String?

    fun hasCustomerService(): Boolean

    fun openCustomerService()

    fun hasForum(): Boolean

    fun openForum()

    fun hasScanLogin(): Boolean

    fun openScanCode(params: String)

    fun openPersonalInfo()
}
