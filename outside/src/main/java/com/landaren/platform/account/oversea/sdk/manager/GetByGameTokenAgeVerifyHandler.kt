/*
 * Resumes a getByGameToken request after the user passes an age check. The handler holds every
 * argument of the original call and, on a success action, repeats the request with the ticket from
 * that success, passing the result to the same callback.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.manager.callback.AgeVerifyAction
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenAction

/**
 * 处理年龄验证成功的callback
 *
 */
internal class GetByGameTokenAgeVerifyHandler(
    private val currentAccount: Account,
    private val gameToken: String,
    private val aid: Long,
    private val dstTokenTypes: List<Int>,
    private val realNameParam: String?,
    private val callback: (VerifyTokenAction) -> Unit
) : (AgeVerifyAction) -> Unit {
    override fun invoke(ageVerifyAction: AgeVerifyAction) {
        // Any other action is dropped, so the callback receives nothing for it.
        if (ageVerifyAction is AgeVerifyAction.Success) {
            TokenManager.getByGameToken(
                currentAccount,
                gameToken,
                aid,
                dstTokenTypes,
                realNameParam,
                ageVerifyAction.ageTicketId,
                callback
            )
        }
    }

}
