/*
 * Models how a payment flow ended: either a finished Google Play Billing purchase with its order
 * number, or a web destination ready to open, given as a URL or as checkout-page parameters with a
 * session id.
 */
package com.dalvivex.sdk.platform.module.pay.google.core.util

import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutUrlBuilder

/**
 * Because the interface is sealed, a `when` over these cases needs no else branch, and adding a
 * case makes every such exhaustive `when` fail to compile until it is handled.
 */
sealed interface PayFlowOutcome {
    data class GooglePlayBillingFinished(val orderNo: String) : PayFlowOutcome

    data class ReadyToLaunchExternalOffer(val topUpCenterUrl: String) : PayFlowOutcome

    data class ReadyToLaunchExternalPayments(
        val topUpCenterUrl: String,
        val displayMode: String?,
    ) : PayFlowOutcome

    data class ReadyToLaunchUserChoiceBilling(
        val cashierUrl: String,
        val displayMode: String?,
    ) : PayFlowOutcome

    data class ReadyToCheckoutPage(
        val checkoutPageParams: WebCheckoutUrlBuilder.CheckOutPageParams,
        val sessionId: String,
    ) : PayFlowOutcome
}
