/*
 * Retries getByGameToken once the Vietnam real-name step reports success, reusing the stored
 * account, token, aid, token types and both the real-name and age-ticket parameters, so the
 * retried request carries whatever earlier checks produced.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenAction
import com.landaren.platform.account.oversea.sdk.manager.callback.VietnamRealNameAction

/**
 * 处理实名校验回调的处理类
 *
 */
internal class GetByGameTokenRealNameHandler(
    private val currentAccount: Account,
    private val gameToken: String,
    private val aid: Long,
    private val dstTokenTypes: List<Int>,
    private val realNameParam: String?,
    private val ageTicketParam: String?,
    private val callback: (VerifyTokenAction) -> Unit
) : (VietnamRealNameAction) -> Unit {
    override fun invoke(vietnamRealNameAction: VietnamRealNameAction) {
        if (vietnamRealNameAction is VietnamRealNameAction.Success) {
            // The retry gets the original callback, so a later outcome, including another required
            // check, reaches the caller that started the flow.
            TokenManager.getByGameToken(
                currentAccount,
                gameToken,
                aid,
                dstTokenTypes,
                realNameParam,
                ageTicketParam,
                callback
            )
        } else if (vietnamRealNameAction is VietnamRealNameAction.Failure) {
            // 目前不处理
        }
    }
}
