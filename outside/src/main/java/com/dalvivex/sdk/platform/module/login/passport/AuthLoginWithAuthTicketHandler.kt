/*
 * Reacts to the result of an auth-ticket login, one branch per AppLoginByAuthTicketAction subtype.
 * The handler is itself a function from action to Unit, so it can be handed over directly as the
 * login callback. It keeps only the PassportProgressHelper it was built with and reads the
 * director stored in its companion. Each call hides the progress indicator first. It then
 * completes the login, reports a failure, or starts a follow-up flow such as reactivation,
 * real-name or risk verification, email binding, age verification or a ban dialog, passing the
 * original action to the follow-up callbacks that take it.
 */
package com.dalvivex.sdk.platform.module.login.passport

import com.torvinor.module.passport.platform.os.utils.PassportLogUtil
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.landaren.platform.account.oversea.sdk.RiskVerifyActionType
import com.landaren.platform.account.oversea.sdk.manager.LoginType
import com.landaren.platform.account.oversea.sdk.manager.callback.AppLoginByAuthTicketAction
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.UIEventCoordinator
import com.dalvivex.sdk.platform.module.login.LoginTrackerHelper
import com.dalvivex.sdk.platform.router.MDKOSRouter
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.porteos.AccountManager

internal class AuthLoginWithAuthTicketHandler(
    private val progressHelper: PassportProgressHelper
) : (AppLoginByAuthTicketAction) -> Unit {

    /**
     * Receives exactly one action per login attempt; the branch chosen decides whether login
     * finishes here or continues in another flow.
     */
    override fun invoke(action: AppLoginByAuthTicketAction) {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, action)
            return
        }

        // Runs before the branch, so the indicator is hidden for every action, including subtypes
        // that fall through to the empty else.
        progressHelper.hideProgressWithLoading()

        when (action) {
            is AppLoginByAuthTicketAction.Success -> {
                // Success is not counted as a failure; trackLoginFailure is called only for
                // Failure, NeedReactivate, NeedProtectiveBan and NeedAccountBan.
                AuthLoginManager.onLoginSuccess()
                PassportLogUtil.i("HoYoLab Auth Login Success", threadName = "passport/login/auth")
            }

            is AppLoginByAuthTicketAction.Failure -> {
                AuthLoginManager.trackLoginFailure()
                PassportLogUtil.e(
                    "HoYoLab Auth Login Failure ${action.exception.code} ${action.exception.message}",
                    threadName = "passport/login/auth"
                )
                // The exception is handed on after tracking and logging, so both have happened by
                // the time the failure callback runs.
                AuthLoginManager.onLoginFailure(action.exception)
            }

            is AppLoginByAuthTicketAction.NeedReactivate -> {
                AuthLoginManager.trackLoginFailure()
                PassportLogUtil.i("HoYoLab Auth Login Need Reactivate", threadName = "passport/login/auth")
                // The reactivation ticket is stored before the current account is cleared and
                // before routing. The reactivation screen opened below relies on it, and the false
                // argument to clearCurrentAccount is kept exactly as passed.
                PassportOSHelper.setReactivateInfo(
                    PassportOSHelper.ReactivateInfo(
                        reactiveActionTicket = action.reactiveActionTicket,
                        platformType = LoginType.AUTHTICKET.HOYOLAB
                    )
                )
                UIEventCoordinator.getInstance().registerReactivationUIFlow()
                AccountManager.clearCurrentAccount(false)
                // The tracker values are set before navigation so the reactivation screen's
                // tracking sees this login's type and method.
                LoginTrackerHelper.setReactivateLoginType(1)
                LoginTrackerHelper.setReactivateLoginMethod(20)
                MDKOSRouter.gotoReactivateAccount(activityName = "com.dalvivex.sdk.platform.module.login.AccountLoginActivity")
            }

            is AppLoginByAuthTicketAction.NeedVietnamRealName -> {
                PassportLogUtil.i("HoYoLab Auth Login NeedVietnamRealName", threadName = "passport/login/auth")
                // The success and failure callbacks are each built from this action, so the
                // follow-up can continue from the same login attempt.
                PassportLoginManager.vietnamRealName(
                    action.realNameActionTicket,
                    success = AuthLoginVietnamRealNameSuccess(action),
                    failure = AuthLoginVietnamRealNameFailure(action)
                )
            }

            is AppLoginByAuthTicketAction.NeedProtectiveBan -> {
                AuthLoginManager.trackLoginFailure()
                PassportLogUtil.i("HoYoLab Auth Login NeedProtectiveBan", threadName = "passport/login/auth")
                // Only this ban dialog gets a dismiss handler; the account-ban dialog below is
                // shown with its message alone.
                PassportDialogHelper.showProtectiveBanDialog(
                    content = action.displayableMsg,
                    dismiss = ProtectiveBanDismiss
                )
            }

            is AppLoginByAuthTicketAction.NeedAccountBan -> {
                AuthLoginManager.trackLoginFailure()
                PassportLogUtil.i("HoYoLab Auth Login NeedAccountBan", threadName = "passport/login/auth")
                PassportDialogHelper.showAccountBanDialog(action.displayableMsg)
            }

            is AppLoginByAuthTicketAction.NeedRiskVerify -> {
                PassportLogUtil.i("HoYoLab Auth Login NeedRiskVerify", threadName = "passport/login/auth")
                // The action type tells the risk verification that it was started from an
                // auth-ticket login; both outcome callbacks keep the original action.
                PassportLoginManager.riskyVerify(
                    ticket = action.verifyActionTicket,
                    actionType = RiskVerifyActionType.TYPE_AUTH_TICKET,
                    success = AuthLoginRiskVerifySuccess(action),
                    failure = AuthLoginRiskVerifyFailure(action)
                )
            }

            is AppLoginByAuthTicketAction.NeedBindEmail -> {
                PassportLogUtil.i("HoYoLab Auth Login NeedBindEmail", threadName = "passport/login/auth")
                // If no web helper is available, the call is skipped and nothing further happens
                // for this action.
                PassportOSHelper.getPassportWebHelper()?.showBindEmailWeb(
                    action.bindEmailActionTicket,
                    true,
                    AuthLoginBindEmailCallback()
                )
            }

            is AppLoginByAuthTicketAction.NeedAgeVerify -> {
                MDKOSTracker.traceAgeGate(2, 1)
                // The dialog text comes from the age-gate time, dialog type and version, as built
                // by AgeValidator.getValidationTips; confirmation continues through a handler
                // built from this action.
                PassportDialogHelper.showAgeVerifyDialog(
                    action.ageGateTime,
                    action.confirmDialogType,
                    action.ageGateVersion,
                    AuthLoginAgeVerifyConfirm(action),
                    AuthLoginAgeVerifyDismiss
                )
            }

            is AppLoginByAuthTicketAction.AgeBlockedNeedAppeal -> {
                PassportDialogHelper.showLoginFailDialog(
                    action.ageGatePayload,
                    LoginFailDismiss
                )
            }

            is AppLoginByAuthTicketAction.NeedAgeVerifyBan -> {
                // Neither this branch nor the appeal branch above records a login failure; they
                // only show their dialogs.
                PassportDialogHelper.showMaPendingDialog(MaPendingDismiss)
            }

            else -> {}
        }
    }

    companion object {
        // Hotfix patch redirect
        @JvmField
        var m__m: RuntimeDirector? = null
    }

}
