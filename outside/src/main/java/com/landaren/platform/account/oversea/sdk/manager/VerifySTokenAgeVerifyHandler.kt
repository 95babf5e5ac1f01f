/*
 * Reruns verifySToken for the stored account after an age check succeeds. It pairs the kept
 * real-name parameter with the ticket from the success action and reports through the original
 * callback; actions other than success produce no call.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeVerifyAction
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenAction

/**
 * 处理年龄验证成功的callback
 *
 */
internal class VerifySTokenAgeVerifyHandler(
    private val currentAccount: Account,
    private val realNameParam: String?,
    private val callback: (VerifyTokenAction) -> Unit
) : (AgeVerifyAction) -> Unit {
    override fun invoke(ageVerifyAction: AgeVerifyAction) {
        if (ageVerifyAction is AgeVerifyAction.Success) {
            TokenManager.verifySToken(
                currentAccount,
                realNameParam,
                ageVerifyAction.ageTicketId,
                callback
            )
        }
    }

}
