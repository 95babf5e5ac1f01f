/*
 * Runs one user-choice purchase as a single Observable of PayFlowOutcome, and the steps must come
 * in this order. First the agent's billing client is made ready for the user-choice program. Then
 * one product answer is taken from the shared PayFlowState, and the pre-order is created and its
 * Google order stored in the state. Only then does the flow switch to the main thread to launch
 * the sheet. The sheet's result chooses the branch: a Google Play purchase is finished against
 * state.googleOrder, which must already be set because it is lateinit, and the game's billing goes
 * to cashierOutcome.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.UserChoiceDetails
import com.torvinor.framework.utils.ComboLog
import com.dalvivex.sdk.platform.constants.PayPlat
import com.dalvivex.sdk.platform.entity.ListAppPayPlatReply
import com.dalvivex.sdk.platform.entity.PayPlatInfo
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowOutcome
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowState
import com.dalvivex.sdk.platform.module.pay.webcheckout.WebCheckoutUrlBuilder
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * User Choice Billing: Google Play shows its purchase sheet with the game's own billing beside
 * it. The Google Play order is created first; when the player buys through Google Play, that
 * order is finished as in the standard purchase. When the player chooses the game's billing,
 * an order carrying Google's external transaction token is created and the flow emits the
 * cashier URL, which GooglePayClient opens.
 */
internal class UserChoiceBillingFlow(private val host: GooglePayClient) {

    fun execute(
        activity: Activity,
        payModel: PayModel,
        agent: GoogleIABAgent,
        state: PayFlowState
    ): Observable<PayFlowOutcome> {
        // One GooglePlayBillingFlow is made per execute call, and only the Google Play branch uses
        // it.
        val gpbFlow = GooglePlayBillingFlow(host)
        // take(1) keeps only the first product answer, so a later emission of the shared query
        // cannot start a second order or launch.
        return ensureUserChoiceBilling(agent)
            .flatMap { state.skuDetailsObservable.take(1) }
            .flatMap { skuDetails ->
                host.createOrder(payModel, host.getOrderParamsForGpbPreOrder(payModel), 2)
                    .map { result ->
                        state.googleOrder = result.googleOrder
                        // The map passes the product answer on rather than the order result, so
                        // the launch step still has it; the order itself travels only through
                        // state.googleOrder.
                        skuDetails
                    }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { skuDetails ->
                host.reportClient.reportStarting("LaunchBilling", "Launching Google billing with user choice for productId=${host.productId}")
                // The launch runs after observeOn(mainThread) above. The when is an expression
                // over type checks with no else, so it covers every result type, and a new result
                // type needs a branch here before the code compiles.
                agent.launchGoogleIABWithUserChoiceBillingObservable(activity, skuDetails)
                    .flatMap { result ->
                        when (result) {
                            is GoogleIABAgent.UserChoiceBillingResult.GooglePlay ->
                                gpbFlow.finishExistingGoogleOrder(agent, result.purchases, state.googleOrder)
                                    .map<PayFlowOutcome> { orderNo -> PayFlowOutcome.GooglePlayBillingFinished(orderNo) }

                            is GoogleIABAgent.UserChoiceBillingResult.AlternativeBilling ->
                                cashierOutcome(payModel, state, skuDetails, result.details)
                        }
                    }
            }
    }

    /**
     * If the agent is already set up for user-choice billing, the existing connection is reused;
     * otherwise the client is rebuilt, and that step is reported.
     */
    private fun ensureUserChoiceBilling(agent: GoogleIABAgent): Observable<BillingClient> {
        if (agent.readyProgram == GoogleIABAgent.BillingProgram.USER_CHOICE_BILLING) {
            return agent.ensureConnected()
        }
        host.reportClient.reportStarting("BillingClientRebuild", "Rebuilding BillingClient for USER_CHOICE_BILLING")
        // The rebuild starts on subscription. Its callback emits the client once and completes,
        // but only while the subscriber is still there, so a payment cancelled in the meantime
        // gets neither the client nor a success report.
        return Observable.create { subscriber ->
            agent.rebuildForUserChoiceBilling { client ->
                if (!subscriber.isUnsubscribed) {
                    host.reportClient.reportSuccess("BillingClientRebuild", "BillingClient rebuilt for USER_CHOICE_BILLING")
                    subscriber.onNext(client)
                    subscriber.onCompleted()
                }
            }
        }
    }

    /** The game's billing was chosen: an order with Google's token, then the cashier URL. */
    private fun cashierOutcome(
        payModel: PayModel,
        state: PayFlowState,
        skuDetails: ProductDetailCompat,
        details: UserChoiceDetails
    ): Observable<PayFlowOutcome> {
        // When the state holds no listAppPayPlat reply, a fresh ListAppPayPlatReply is used, so
        // showOrderList and showNotice below take that object's defaults.
        val reply = state.listAppPayPlatReply ?: ListAppPayPlatReply()
        // Because the platform is passed explicitly, checkoutPageContext does not read its default
        // reply.payPlats[0], so a reply with no platforms can still be used here.
        val plat = PayPlatInfo().apply { name = PayPlat.GoogleUserChoiceBilling.getDisplayName() }
        val ctx = WebCheckoutFlow.checkoutPageContext(state, skuDetails, reply, plat)
        host.reportClient.reportStarting("UserChoiceBillingCreateOrder", "Creating order for the game's billing")
        // The order carries the store price tier from ctx and Google's external transaction token
        // from the player's choice.
        val params = host.getOrderParamsForUserChoiceBilling(
            payModel, PayPlat.GoogleUserChoiceBilling, ctx.chosenPriceTier,
            details.externalTransactionToken, state.storeCountry
        )
        // doOnError only reports the failure; the error still reaches whoever subscribed to
        // execute.
        return host.createOrder(payModel, params, 18)
            .doOnError { t -> host.reportClient.reportFailure("UserChoiceBillingCreateOrder", t, "Creating order failed: ") }
            .map<PayFlowOutcome> { result ->
                val entity = result.entity
                // The page parameters are built first, then turned into the payment-params JSON,
                // and that JSON goes into the cashier URL that the outcome carries.
                val page = WebCheckoutUrlBuilder.buildParams(ctx, entity, host.productId, host.productName, host.priceTier)
                val paymentParams = WebCheckoutUrlBuilder.buildPaymentParamsJson(
                    page.sign, page.locale, page.goods, page.who, page.jwt, page.orderNo, page.lifecycleId,
                    redirect = WebCheckoutUrlBuilder.getRedirectUrl(),
                    showOrderList = reply.showOrderList,
                    showNotice = reply.showNotice
                )
                val url = WebCheckoutUrlBuilder.buildExternalCashierUrl(paymentParams, page.cluster, page.payPlats)
                host.reportClient.reportSuccess("UserChoiceBillingCreateOrder", "Order created", "orderNo=${page.orderNo}")
                ComboLog.d("$TAG: cashier ready, orderNo=${page.orderNo}")
                PayFlowOutcome.ReadyToLaunchUserChoiceBilling(url, null)
            }
    }

    companion object {
        const val TAG = "UserChoiceBillingFlow"
    }
}
