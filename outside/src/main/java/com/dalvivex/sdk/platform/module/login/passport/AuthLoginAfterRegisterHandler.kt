package com.dalvivex.sdk.platform.module.login.passport

import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.manager.callback.AppLoginByAuthTicketAction
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.module.agegate.AgeGateLifecycleManager

/**
 * 此登录函数不用于正常的登录流程
 * 用于注册成功后，触发的登录（第一次登录），参数如通过原注册函数传入
 */
internal class AuthLoginAfterRegisterHandler(
    private val progressHelper: PassportProgressHelper,
    private val uiInterfaceId: String,
    private val account: String,
) : (AppLoginByAuthTicketAction) -> Unit {
    companion object {
        // auto add runtime director. Edit begin
        // *** DO NOT EDIT THIS CODE ***
        @JvmField
        var m__m: RuntimeDirector? = null
        // auto add runtime director. Edit end
    }

    override fun invoke(action: AppLoginByAuthTicketAction) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, this, action)
            return
        }
        progressHelper.hideProgressWithLoading()
        when (action) {
            is AppLoginByAuthTicketAction.Success -> {
                // 自动登录成功
                PassportLoginManager.authLoginAfterRegisterOnSuccess(uiInterfaceId = uiInterfaceId)
            }
            is AppLoginByAuthTicketAction.Failure -> {
                PassportLoginManager.authLoginAfterRegisterOnFailure(
                    account = account,
                    error = action.exception,
                )
            }
            is AppLoginByAuthTicketAction.NeedAccountBan -> {
                PassportLoginManager.authLoginAfterRegisterTrackLoginFailure()
                PassportLogUtil.i(
                    "authLoginAfterRegister onNeedAccountBan",
                    path = "passport/login/loginAfterRegister",
                )
                PassportDialogHelper.showAccountBanDialog(
                    displayableMsg = action.displayableMsg,
                )
            }
            is AppLoginByAuthTicketAction.NeedAgeVerify -> {
                PassportDialogHelper.showAgeVerifyDialog(
                    ageGateTime = action.ageGateTime,
                    confirmDialogType = action.confirmDialogType,
                    ageGateVersion = action.ageGateVersion,
                    callback = AgeVerifyCallback(action, uiInterfaceId),
                    cancelCallback = AgeVerifyCancelCallback,
                )
            }
            is AppLoginByAuthTicketAction.NeedAgeVerifyBan -> {
                AgeGateLifecycleManager.onAgeGateBlocked()
                PassportDialogHelper.showMaPendingDialog(MaPendingCallback)
            }
            is AppLoginByAuthTicketAction.AgeBlockedNeedAppeal -> {
                AgeGateLifecycleManager.onAgeGateBlocked()
                PassportDialogHelper.showLoginFailDialog(
                    ageGatePayload = action.ageGatePayload,
                    callback = AgeBlockedCallback,
                )
            }
            is AppLoginByAuthTicketAction.NeedBindEmail -> {
                PassportLogUtil.e(
                    "authLoginAfterRegister onNeedBindEmail",
                    path = "passport/login/loginAfterRegister",
                )
                PassportOSHelper.getPassportWebHelper()?.showBindEmailWeb(
                    action.bindEmailActionTicket,
                    true,
                    AccountBindEmailCallback(
                        uiInterfaceId = uiInterfaceId,
                    ),
                )
            }
            is AppLoginByAuthTicketAction.NeedProtectiveBan -> {
                PassportLoginManager.authLoginAfterRegisterTrackLoginFailure()
                PassportLogUtil.e(
                    "authLoginAfterRegister onNeedProtectiveBan",
                    path = "passport/login/loginAfterRegister",
                )
                PassportDialogHelper.showProtectiveBanDialog(
                    displayableMsg = action.displayableMsg,
                    callback = ProtectiveBanDismissCallback,
                )
            }
            is AppLoginByAuthTicketAction.NeedReactivate -> {
                PassportLogUtil.e(
                    "authLoginAfterRegister onNeedReactive",
                    path = "passport/login/loginAfterRegister",
                )
                PassportLoginManager.authLoginAfterRegisterOnFailure(
                    account = account,
                    error = null,
                )
            }
            is AppLoginByAuthTicketAction.NeedRiskVerify -> {
                PassportLogUtil.i(
                    "authLoginAfterRegister onNeedRiskVerify",
                    path = "passport/login/loginAfterRegister",
                )
                PassportLoginManager.riskyVerify(
                    verifyActionTicket = action.verifyActionTicket,
                    actionType = RiskVerifyActionType.TYPE_AUTH_TICKET,
                    success = RiskVerifyCallback(action),
                    failed = RiskVerifyFailedCallback(action),
                )
            }
            is AppLoginByAuthTicketAction.NeedVietnamRealName -> {
                PassportLogUtil.i(
                    "authLoginAfterRegister onNeedVietnamRealName",
                    path = "passport/login/loginAfterRegister",
                )
                PassportLoginManager.vietnamRealName(
                    actionTicket = action.realNameActionTicket,
                    success = VietnamRealNameCallback(action),
                    failed = VietnamRealNameFailedCallback(action),
                )
            }
        }
    }
}
