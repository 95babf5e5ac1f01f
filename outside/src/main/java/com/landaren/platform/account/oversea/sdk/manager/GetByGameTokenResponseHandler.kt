/*
 * Turns each server response to a getByGameToken request into one VerifyTokenAction for the
 * caller, updating stored account state on the way. On success the entity becomes an Account that
 * is made current and added to sign-in history; an invalid token removes the account from history
 * and clears it. When the server asks for a real-name or age check, the handler wraps its own
 * request arguments in a follow-up handler that retries the request. The flow can therefore loop
 * until a final outcome reaches the same callback.
 */
package com.landaren.platform.account.oversea.sdk.manager

import com.landaren.platform.account.oversea.sdk.data.remote.entity.token.GetByOldTokenEntity
import com.landaren.platform.account.oversea.sdk.data.remote.entity.token.toAccount
import com.landaren.platform.account.oversea.sdk.domain.model.Account
import com.landaren.platform.account.oversea.sdk.domain.model.AccountNetUnExpectedException
import com.landaren.platform.account.oversea.sdk.internal.shared.logging.LogUtils
import com.landaren.platform.account.oversea.sdk.manager.callback.VerifyTokenAction

/**
 * [TokenManager.getByGameToken] 方法处理服务器回调的类
 *
 */
internal class GetByGameTokenResponseHandler(
    private val currentAccount: Account,
    private val callback: (VerifyTokenAction) -> Unit,
    private val gameToken: String,
    private val aid: Long,
    private val dstTokenTypes: List<Int>,
    private val ageTicketParam: String?,
    private val realNameParam: String?
) : (ResponseAction<GetByOldTokenEntity>) -> Unit {
    /**
     * Branches are tested in order with is checks. Any action type not listed falls to the final
     * else and becomes a Failure, so a new ResponseAction subtype needs its own branch here.
     */
    override fun invoke(responseAction: ResponseAction<GetByOldTokenEntity>) {
        // 成功回调
        if (responseAction is ResponseAction.GetEntitySuccess) {
            val getByOldTokenEntity = responseAction.entity

            // Login type, third-party token and third-party sign-in time are copied from the
            // current account instead of being taken from the entity.
            val account = getByOldTokenEntity.toAccount(
                loginType = currentAccount.loginType,
                oldThirdPartyToken = currentAccount.thirdPartyToken,
                originSignInTime = currentAccount.thirdPartySignInTime
            )
            // A null conversion result ends the flow as a Failure before any stored state is
            // touched.
            if (account === null) {
                callback.invoke(
                    VerifyTokenAction.Failure(
                        AccountNetUnExpectedException(
                            displayMsg = "account is null in ${TokenManager::class.java.simpleName}"
                        )
                    )
                )
                return
            }

            // 更新当前账号，并添历史登录列表
            AccountManager.updateCurrentAccountAndSignInHistory(account)

            // Success is reported after the update call returns.
            callback.invoke(
                VerifyTokenAction.Success(account)
            )
        }
        // 错误回调
        else if (responseAction is ResponseAction.Failure) {
            // Only the failure's display message is logged; the exception itself is passed on
            // unchanged.
            LogUtils.i(
                msg = "getByGameToken, onFailureResponse, retCode: ${responseAction.exception.displayMsg}",
                tag = "TokenManager"
            )

            callback.invoke(
                VerifyTokenAction.Failure(
                    failure = responseAction.exception
                )
            )
        }
        // token 失效
        else if (responseAction is ResponseAction.TokenInvalid) {
            // History removal uses currentAccount, the account captured when the request began,
            // and happens before the current slot is cleared.
            AccountManager.removeSignInHistoryByAccount(currentAccount)
            // 清除当前登录账号
            AccountManager.clearCurrentAccount()

            callback.invoke(
                VerifyTokenAction.TokenInvalid()
            )
        }
        // 需要实名验证
        else if (responseAction is ResponseAction.NeedVietnamRealName) {
            // These parameters go to the caller as the guide and are stored as realNameParam in
            // the retry handler, replacing the value this request used.
            val realNameParams = responseAction.realNameParams
            callback.invoke(
                VerifyTokenAction.NeedVietnamRealName(
                    needVietnamRealNameGuide = realNameParams,
                    realNameHandler = GetByGameTokenRealNameHandler(
                        currentAccount = currentAccount,
                        gameToken = gameToken,
                        aid = aid,
                        dstTokenTypes = dstTokenTypes,
                        realNameParam = realNameParams,
                        ageTicketParam = ageTicketParam,
                        callback = callback
                    )
                )
            )
        }
        // 年龄限制 ban
        else if (responseAction is ResponseAction.NeedAgeVerifyBan) {
            // 记录年龄被拒
            AgeGateManager.onAgeGateBlocked(currentAccount)
            // 此情况下不会清除当前账号
            callback.invoke(
                VerifyTokenAction.NeedAgeVerifyBan(
                    displayableMsg = responseAction.displayableMsg
                )
            )
        }
        // 申诉限令
        else if (responseAction is ResponseAction.AgeGateBlockedAppeal) {
            // 记录年龄被拒
            AgeGateManager.onAgeGateBlocked(currentAccount)
            // 此情况下不会清除当前账号
            callback.invoke(
                VerifyTokenAction.AgeBlockedNeedAppeal(ageGatePayload = responseAction.ageGatePayload)
            )
        }
        // 年龄验证
        else if (responseAction is ResponseAction.NeedAgeVerify) {
            // 此情况下会清除当前账号
            AccountManager.clearCurrentAccount()

            // The retry handler takes this request's realNameParam but no ageTicketParam, because
            // the ticket comes later from the age-verify success action.
            callback.invoke(
                VerifyTokenAction.NeedAgeVerify(
                    ageGatePayload = responseAction.ageGatePayload,
                    ageGateDate = responseAction.ageGateTime,
                    confirmDialogType = responseAction.confirmDialogType,
                    ageGateFlowVersion = responseAction.ageGateVersion,
                    ageVerifyHandler = GetByGameTokenAgeVerifyHandler(
                        currentAccount = currentAccount,
                        gameToken = gameToken,
                        aid = aid,
                        dstTokenTypes = dstTokenTypes,
                        realNameParam = realNameParam,
                        callback = callback
                    )
                )
            )
        }
        // 不符合业务的情况
        else {
            // This is logged as an error because reaching here means the server returned an action
            // this flow has no case for.
            LogUtils.e(
                msg = "Unexpected response action in getByGameToken"
            )
            callback.invoke(
                VerifyTokenAction.Failure(
                    AccountNetUnExpectedException(
                        displayMsg = "Unexpected response action in getByGameToken"
                    )
                )
            )
        }
    }
}
