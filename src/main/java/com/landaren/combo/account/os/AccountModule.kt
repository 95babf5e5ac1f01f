/*
 * Keeps the overseas signed-in account that the game reports in three places: the SDK's session
 * user data, the platform proxy's account name, and the passport-os module when it loads.
 * setAccount writes all three and then tells attribution, if present, of a login.
 * invalidLoginState clears the same three places. logout clears them, tells attribution of a
 * logout and then answers success. The nested Dispatcher turns the game's string calls into these
 * methods and answers through a callback tied to the call's index.
 */
package com.landaren.combo.account.os

import com.dalvivex.sdk.platform.MiHoYoSDKProxy
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.framework.DefaultInvokeCallback
import com.landaren.combo.framework.ModulesManager
import com.landaren.combo.interf.IAccountModule
import com.landaren.combo.interf.IAccountModuleInternal
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.torvinor.module.passport.platform.os.IPassportPlatformOSModuleInternal
import com.torvinor.module.platform.data.SDKData
import org.json.JSONObject

/**
 * The oversea login module (registry key "login"). The game tells it who is signed in; it keeps
 * that in the SDK's session data, the platform facade and the passport module, where the other
 * modules read it.
 */
object AccountModule : BaseOSAccountModule(), IAccountModuleInternal {

    override val accountType: String
        get() = SDKData.getInstance().userData?.accountType?.toString().orEmpty()

    /**
     * Empty when no one is signed in, because invalidLoginState sets the user data to null.
     */
    override val accountId: String
        get() = SDKData.getInstance().userData?.openId.orEmpty()

    /** The passport app id of the current environment, which the requests' common headers carry. */
    override fun getPassportAppId(): String = ConfigCenter.currentConfig().passportAppId

    /**
     * Environment, language and game entry are accepted but ignored by this module.
     */
    override fun setEnvironment(env: Int) {}

    override fun setLanguage(lang: String) {}

    override fun onGameEnter(userId: String, region: String) {}

    override fun onGameReconnection() = gameReconnection()

    /**
     * Builds a new user data object instead of updating the old one, so only openId and token are
     * set and every other field takes the new object's default. Attribution hears of the login
     * only after all three places hold the new account.
     */
    override fun setAccount(uid: String?, token: String?, account: String?) {
        SDKData.getInstance().userData = SDKData.UserData().also {
            it.openId = uid
            it.token = token
        }
        MiHoYoSDKProxy.getInstance().accountName = account.orEmpty()
        passport()?.updateCurrentAccount(Account(uid, "", token, account))
        ComboInternal.attributionInternal()?.run {
            onLogin()
            reportLogin(emptyMap())
        }
    }

    /**
     * Clears the state before the attribution logout and the success callback; this path has no
     * failure answer.
     */
    override fun logout(callback: IAccountModule.ILogoutCallback) {
        invalidLoginState()
        ComboInternal.attributionInternal()?.onLogout()
        callback.onSuccess()
    }

    override fun invalidLoginState() {
        SDKData.getInstance().userData = null
        MiHoYoSDKProxy.getInstance().accountName = ""
        passport()?.updateCurrentAccount(null)
    }

    /**
     * Null when the passport-os module is absent or is not the internal passport type; in that
     * case the passport updates are skipped.
     */
    private fun passport(): IPassportPlatformOSModuleInternal? =
        ModulesManager.loadModule<Any>("passport-os") as? IPassportPlatformOSModuleInternal

    /**
     * The game's calls: `set_account` {uid, token, account} and `logout`; other names answer -10.
     */
    object Dispatcher : IComboDispatcher {

        override fun invoke(functionName: String, params: String?, index: Int) {
            val callback = DefaultInvokeCallback(index, functionName, "login")
            when (functionName) {
                "set_account" -> {
                    // Missing or malformed params become an empty object, so every field falls
                    // back to optString's empty string, and the account is set to empty values
                    // rather than rejected.
                    val json = runCatching { JSONObject(params ?: "") }.getOrElse { JSONObject() }
                    setAccount(json.optString("uid"), json.optString("token"), json.optString("account"))
                    callback.callbackSuccess("")
                }
                "logout" -> logout(object : IAccountModule.ILogoutCallback {
                    override fun onSuccess() = callback.callbackSuccess("")
                })
                else -> callback.callback(-10, "no such method: $functionName found in combo.")
            }
        }

        /**
         * No synchronous call is supported, so every name gets a -10 JSON answer naming this
         * class.
         */
        override fun invokeReturn(functionName: String, params: String?): String =
            "{\"ret\":\"-10\",\"msg\":\"no such method: $functionName found in ${this::class.java.name}\"}"
    }
}
