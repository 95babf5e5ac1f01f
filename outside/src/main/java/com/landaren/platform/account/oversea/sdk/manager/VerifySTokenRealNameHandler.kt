/*
 * Reruns verifySToken after the Vietnam real-name step succeeds, sending the real-name and
 * age-ticket parameters captured when this handler was built.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenAction
import com.landaren.platform.account.oversea.sdk.manager.callback.VietnamRealNameAction

/**
 * 处理实名校验回调的类
 *
 */
internal class VerifySTokenRealNameHandler(
    private val currentAccount: Account,
    private val realNameParam: String?,
    private val ageTicketParam: String?,
    private val callback: (VerifyTokenAction) -> Unit
) : (VietnamRealNameAction) -> Unit {
    override fun invoke(vietnamRealNameAction: VietnamRealNameAction) {
        if (vietnamRealNameAction is VietnamRealNameAction.Success) {
            // The original callback is reused, so the retry's result, including any further check
            // it requires, returns to the first caller.
            TokenManager.verifySToken(
                currentAccount,
                realNameParam,
                ageTicketParam,
                callback
            )
        } else if (vietnamRealNameAction is VietnamRealNameAction.Failure) {
            // 目前不处理
        }
    }
}
