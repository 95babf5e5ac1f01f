package com.dalvivex.sdk.platform.module.other.passport

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import com.landaRen.support.utils.LogUtils
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountException
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode
import com.landaren.platform.account.oversea.sdk.manager.callback.ExchangeTokenCallback
import com.landaren.platform.utilities.URLUtils

/**
 * Sets the login cookies of a token exchange for the page at [url], then runs [success]; a token
 * that the server no longer accepts runs [tokenInvalid], any other failure [failed]. The outcome
 * runs on the main thread, whatever thread the exchange answers on.
 */
internal class LoadCookieTokenCallback(
    private val url: String,
    private val whitelistOption: URLUtils.Options,
    private val success: () -> Unit,
    private val tokenInvalid: () -> Unit,
    private val failed: () -> Unit,
) : ExchangeTokenCallback {

    override fun onSuccess(account: Account) {
        val cToken = account.cToken
        if (cToken == null || !cToken.isValid()) {
            LogUtils.w("exchangeTokens gave no cookie token for $url")
            post(failed)
            return
        }
        val cookies = if (cToken.isV2()) {
            listOf(
                "cookie_token_v2=${cToken.tokenStr}",
                "account_id_v2=${account.aid}",
                "account_mid_v2=${account.mid}"
            )
        } else {
            listOf("cookie_token=${cToken.tokenStr}", "account_id=${account.aid}")
        }
        val domain = URLUtils.cookieDomain(url, whitelistOption)?.let { "; Domain=$it" } ?: ""
        post {
            val cookieManager = CookieManager.getInstance()
            cookies.forEach { cookieManager.setCookie(url, "$it$domain; Path=/") }
            cookieManager.flush()
            success()
        }
    }

    override fun onFailure(exception: AccountException) {
        LogUtils.w("exchangeTokens failed for $url: ${exception.code} ${exception.debugMsg}")
        post(if (exception.code == RetErrorCode.RET_TOKEN_INVALID) tokenInvalid else failed)
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
