package com.torvinor.module.passport.platform.os

import android.app.Application
import android.content.Context
import com.dalvivex.sdk.platform.constants.MDKOverSeaDomain
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.platform.account.oversea.sdk.PorteOSConst
import com.landaren.platform.account.oversea.sdk.data.remote.entity.GetDiscordRolePresenceDataEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.torvinor.framework.utils.ComboLog
import org.json.JSONObject

/**
 * The oversea passport module (registry key "passport-os"): holds the signed-in account and
 * asks the account server for what belongs to it.
 */
object PassportPlatformOSModule : IPassportPlatformOSModuleInternal {

    /** The URL id of the account server's Discord presence data. */
    const val URL_DISCORD_ROLE_PRESENCE = "getDiscordRolePresenceData"

    private const val KEY_ACCOUNT = "current_account"

    private var context: Application? = null

    @Volatile
    private var currentAccount: Account? = null

    override fun init(context: Application) {
        this.context = context
    }

    /** The environment is set in the config center by now: the page URLs follow it. */
    override fun setEnvironment(env: Int) {
        MDKOverSeaDomain.setEnv()
    }

    override fun setLanguage(lang: String) {}

    override fun getCurrentAccountInMemory(): Account? = currentAccount

    override fun getCurrentAccount(): Account? {
        currentAccount?.let { return it }
        val stored = preferences()?.getString(KEY_ACCOUNT, null) ?: return null
        return runCatching {
            val json = JSONObject(stored)
            Account(json.optString("aid"), json.optString("mid"), json.optString("token"), json.optString("name"))
        }.getOrNull()?.also { currentAccount = it }
    }

    override fun updateCurrentAccount(account: Account?) {
        currentAccount = account
        val editor = preferences()?.edit() ?: return
        if (account == null) {
            editor.remove(KEY_ACCOUNT)
        } else {
            editor.putString(
                KEY_ACCOUNT,
                JSONObject().put("aid", account.aid).put("mid", account.mid)
                    .put("token", account.token).put("name", account.name).toString()
            )
        }
        editor.apply()
    }

    /**
     * The account server's cross-token login is not part of this build yet (external payment,
     * issue 12): the exchange fails, and callers open [url] without the login.
     */
    override fun getCrossTokenUrlBySToken(url: String, onSuccess: (String?) -> Unit, onFailure: (Int, String?) -> Unit) {
        onFailure(-1, "cross-token login is not available")
    }

    override fun getDiscordRolePresenceData(
        gameBiz: String,
        serverId: String,
        roleId: String,
        onSuccess: (accessToken: String, scope: String?, expireAt: Long, activityJson: String?) -> Unit,
        onFailure: (code: Int, message: String) -> Unit
    ) {
        val account = getCurrentAccount()
        if (account == null || !account.isValid) {
            onFailure(-1, "no signed-in account")
            return
        }
        ComboNetClient.default()
            .requestWithUrlId(URL_DISCORD_ROLE_PRESENCE)
            .withRequestConfig {
                it.post(
                    mapOf(
                        "account_id" to account.aid.orEmpty(),
                        "mid" to account.mid,
                        "game_token" to account.token,
                        "game_biz" to gameBiz,
                        "region" to serverId,
                        "game_uid" to roleId
                    )
                )
                ComboNetClient.fullCommonHeader(it)
            }
            .enqueue(object : ComboResponseCallback<GetDiscordRolePresenceDataEntity>() {
                override fun onSuccess(response: GetDiscordRolePresenceDataEntity?) {
                    onSuccess(
                        response?.accessToken.orEmpty(),
                        response?.scope,
                        response?.expireAt ?: 0L,
                        response?.activity?.toString()
                    )
                }

                override fun onFailure(errCode: Int, t: Throwable) {
                    ComboLog.w("Discord presence data request failed: $errCode", t)
                    onFailure(errCode, t.message.orEmpty())
                }
            })
    }

    private fun preferences() =
        context?.getSharedPreferences(PorteOSConst.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)
}
