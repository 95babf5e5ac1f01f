package com.landaren.combo.interf

/**
 * The user agreement module as the game and the other modules see it: the launch agreement, the
 * compliance launch agreement, and the addresses of the agreement pages.
 */
interface IUAModule : IComboModuleInterfaceRoot {

    /** The outcome of one agreement request; exactly one of onSkip, onAccept, onRefuse ends it. */
    interface IUACallback {
        fun onShown()

        fun onSkip(reason: String)

        fun onAccept()

        fun onRefuse()
    }

    /** Hears when the agreement screen closes, and whether the user accepted. */
    interface IUAActivityCallback {
        fun invoke(isAccepted: Boolean)
    }

    fun show(callback: IUACallback)

    fun showWithParams(params: String, callback: IUACallback)

    fun showWithParams(params: String, callback: IUACallback, activityCallback: IUAActivityCallback)

    fun showWithParamsCompliance(params: String, callback: IUACallback)

    fun showWithParamsCompliance(params: String, callback: IUACallback, activityCallback: IUAActivityCallback)

    fun getCurrentUserAgreementUrl(): String

    fun getCurrentPrivacyAgreementUrl(): String

    fun getCurrentMinorsAgreementUrl(): String

    fun getCurrentThirdPartyAgreementUrl(): String
}
