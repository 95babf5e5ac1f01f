package com.landaren.platform.account.oversea.sdk

import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.platform.account.oversea.sdk.data.remote.entity.ExchangeTokensEntity
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.domain.model.CookieToken
import com.landaren.platform.account.oversea.sdk.manager.callback.ExchangeTokenCallback
import com.torvinor.module.passport.platform.os.PassportPlatformOSModule

/**
 * The account SDK's calls that show no screen.
 */
object PorteOSNonUI {

    /** The URL id of the account server's token exchange. */
    const val URL_EXCHANGE_TOKENS = "exchangeTokens"

    /** The token type of the cookie token that the web pages read. */
    const val TOKEN_TYPE_COOKIE = 4

    /**
     * Exchanges the signed-in account's game token for tokens of [tokenTypes] on the account
     * server. The answer comes on the network thread: the account with its cookie token, or the
     * server's code (RetErrorCode.RET_TOKEN_INVALID when it no longer accepts the game token; -1 when the
     * server could not be reached).
     */
    @JvmStatic
    fun exchangeTokens(tokenTypes: List<Int>, callback: ExchangeTokenCallback) {
        val account = PassportPlatformOSModule.getCurrentAccount()
        try {
            ComboNetClient.default()
                .requestWithUrlId(URL_EXCHANGE_TOKENS)
                .withRequestConfig {
                    it.post(
                        mapOf(
                            "account_id" to account?.aid.orEmpty(),
                            "mid" to account?.mid.orEmpty(),
                            "game_token" to account?.token.orEmpty(),
                            "token_types" to tokenTypes
                        )
                    )
                    ComboNetClient.fullCommonHeader(it)
                }
                .enqueue(object : ComboResponseCallback<ExchangeTokensEntity>() {
                    override fun onSuccess(response: ExchangeTokensEntity?) {
                        val cookie = response?.tokens?.firstOrNull { it.tokenType == TOKEN_TYPE_COOKIE }
                        callback.onSuccess(
                            Account(
                                account?.aid, account?.mid, account?.token, account?.name,
                                cookie?.let { CookieToken(it.token.orEmpty(), it.isV2) }
                            )
                        )
                    }

                    override fun onFailure(errCode: Int, t: Throwable) {
                        callback.onFailure(AccountException(errCode, t.message.orEmpty()))
                    }
                })
        } catch (e: Exception) {
            callback.onFailure(AccountException(-1, e.message.orEmpty()))
        }
    }
}
