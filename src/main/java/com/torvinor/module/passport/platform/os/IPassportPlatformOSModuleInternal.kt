package com.torvinor.module.passport.platform.os

import com.landaren.combo.interf.IComboModuleInterfaceRoot
import com.landaren.platform.account.oversea.sdk.domain.model.Account

/**
 * The oversea passport module, as the SDK's other modules call it.
 */
interface IPassportPlatformOSModuleInternal : IComboModuleInterfaceRoot {

    /** The signed-in account held in memory, or null. */
    fun getCurrentAccountInMemory(): Account?

    /** The signed-in account, from memory or else from the stored sign-in; null when none. */
    fun getCurrentAccount(): Account?

    /** Makes [account] the signed-in account; null signs out. */
    fun updateCurrentAccount(account: Account?)

    /**
     * Fetches the Discord access token and the activity of the given role from the account
     * server, for the current account. [onSuccess] gets the token, its scope, its expiry in
     * seconds and the activity JSON; [onFailure] the server's code and message.
     */
    fun getDiscordRolePresenceData(
        gameBiz: String,
        serverId: String,
        roleId: String,
        onSuccess: (accessToken: String, scope: String?, expireAt: Long, activityJson: String?) -> Unit,
        onFailure: (code: Int, message: String) -> Unit
    )

    /**
     * The page [url] opened with the current account's login: [onSuccess] gets the URL to open
     * (null to open [url] as it is), [onFailure] the code and message of a failed exchange.
     */
    fun getCrossTokenUrlBySToken(url: String, onSuccess: (String?) -> Unit, onFailure: (Int, String?) -> Unit)
}
