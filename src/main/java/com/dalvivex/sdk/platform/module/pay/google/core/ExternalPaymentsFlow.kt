/*
 * Runs one External Payments purchase as a single Observable chain. The chain enables and checks
 * the program, creates the Google order, shows the purchase sheet with the game's option, and
 * branches on the player's choice. The host GooglePayClient supplies the report client, the
 * product id and order creation. PayFlowState carries values between steps: the created Google
 * order is written into it before the sheet opens and read back when the player picks Google Play,
 * and the store country and pay-plat reply feed the top-up center URL. An error from any step ends
 * the chain.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.DeveloperBillingOptionParams
import com.torvinor.framework.utils.ComboLog
import com.dalvivex.sdk.platform.constants.PayPlat
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowOutcome
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowState
import com.dalvivex.sdk.platform.module.pay.google.core.util.PaymentFlowConfig
import com.dalvivex.sdk.platform.module.pay.google.core.util.SubmitTokenHelper
import com.dalvivex.sdk.platform.module.pay.google.core.util.TopUpCenterUrlBuilder
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * External Payments (billing program 4): Google Play's purchase sheet offers the game's top-up
 * center beside Google Play. The steps are those of PayScene: EnsureExternalPaymentsEnabled,
 * ExternalPaymentsCheckAvailability, then the sheet; when the player buys through Google Play,
 * the Google order created before is finished as in the standard purchase; when the player
 * takes the game's option, ExternalPaymentsGetToken and ExternalPaymentsSubmitToken, and the
 * flow emits the top-up center URL, which GooglePayClient opens (ExternalPaymentsLaunchBrowser).
 * Billing program errors come out as [ExternalPaymentsException] with their response code.
 */
internal class ExternalPaymentsFlow(private val host: GooglePayClient) {

    fun execute(
        activity: Activity,
        payModel: PayModel,
        agent: GoogleIABAgent,
        state: PayFlowState
    ): Observable<PayFlowOutcome> {
        // Used only when the player picks Google Play, to finish the order created in this same
        // chain.
        val gpbFlow = GooglePlayBillingFlow(host)
        // Read once from the details already in state, and empty when there are none; the sheet
        // itself uses the details that skuDetailsObservable emits later.
        val storeCurrency = state.skuDetails?.priceCurrencyCode ?: ""
        // The program is enabled and its availability checked before any order is created, so an
        // unavailable program fails without a server order.
        return ensureExternalPaymentsEnabled(agent)
            .flatMap { client ->
                host.reportClient.reportStarting("ExternalPaymentsCheckAvailability", "Checking external payments availability")
                BillingProgramManager.checkAvailability(client, PROGRAM, "External Payments")
                    .doOnNext { host.reportClient.reportSuccess("ExternalPaymentsCheckAvailability", "External payments available") }
                    .doOnError { t -> host.reportClient.reportFailure("ExternalPaymentsCheckAvailability", t, "External payments unavailable: ") }
                    .map { client }
            }
            .flatMap { client ->
                state.skuDetailsObservable.take(1).flatMap { skuDetails ->
                    host.createOrder(payModel, host.getOrderParamsForGpbPreOrder(payModel), 2)
                        .map { result ->
                            state.googleOrder = result.googleOrder
                            // The client and product details travel as a pair past observeOn, so
                            // the sheet is launched on the main thread with both; the Google order
                            // is already in state before the sheet opens.
                            client to skuDetails
                        }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { (client, skuDetails) ->
                val option = DeveloperBillingOptionParams.newBuilder()
                    .setBillingProgram(PROGRAM)
                    .setLinkUri(Uri.parse(TopUpCenterUrlBuilder.buildDisplayUrl()))
                    .setLaunchMode(LAUNCH_MODE_CALLER_WILL_LAUNCH_LINK)
                    .build()
                host.reportClient.reportStarting("LaunchBilling", "Launching Google billing with the developer option for productId=${host.productId}")
                // Each sheet result takes exactly one branch: a Google Play purchase finishes the
                // existing order and emits its order number, and the game's option moves on to the
                // top-up center.
                agent.launchGoogleIABWithDeveloperOptionObservable(activity, skuDetails, option)
                    .flatMap { result ->
                        when (result) {
                            is GoogleIABAgent.DeveloperBillingResult.GooglePlay ->
                                gpbFlow.finishExistingGoogleOrder(agent, result.purchases, state.googleOrder)
                                    .map<PayFlowOutcome> { orderNo -> PayFlowOutcome.GooglePlayBillingFinished(orderNo) }

                            is GoogleIABAgent.DeveloperBillingResult.DeveloperBilling ->
                                topUpCenterOutcome(client, state, storeCurrency)
                        }
                    }
            }
            .onErrorResumeNext { e: Throwable ->
                if (e is BillingProgramException && e !is ExternalPaymentsException) {
                    // A billing program error of another kind is rewrapped, keeping its message
                    // (or "Unknown error" when it has none) and its response code, so callers see
                    // program errors only as ExternalPaymentsException.
                    Observable.error(ExternalPaymentsException(e.message ?: "Unknown error", e.responseCode))
                } else {
                    // Other errors, an ExternalPaymentsException included, pass through unchanged.
                    Observable.error(e)
                }
            }
    }

    private fun ensureExternalPaymentsEnabled(agent: GoogleIABAgent): Observable<BillingClient> {
        host.reportClient.reportStarting("EnsureExternalPaymentsEnabled", "Ensuring BillingClient has EXTERNAL_PAYMENTS")
        // When the connected client already runs the External Payments program it is reused;
        // otherwise the agent rebuilds it and the rebuilt client continues the chain.
        return agent.ensureConnected().flatMap { client ->
            if (agent.readyProgram == GoogleIABAgent.BillingProgram.EXTERNAL_PAYMENTS) {
                host.reportClient.reportSuccess("EnsureExternalPaymentsEnabled", "BillingClient already has EXTERNAL_PAYMENTS")
                Observable.just(client)
            } else {
                host.reportClient.reportStarting("BillingClientRebuild", "Rebuilding BillingClient for EXTERNAL_PAYMENTS")
                // If the subscriber is gone when the rebuild answers, the rebuilt client is not
                // emitted and nothing is reported.
                Observable.create<BillingClient> { subscriber ->
                    agent.rebuildForExternalPayments { rebuilt ->
                        if (!subscriber.isUnsubscribed) {
                            host.reportClient.reportSuccess("BillingClientRebuild", "BillingClient rebuilt for EXTERNAL_PAYMENTS")
                            subscriber.onNext(rebuilt)
                            subscriber.onCompleted()
                        }
                    }
                }
            }
        }
    }

    /** The game's option was taken: Google's token, submitted, then the top-up center URL. */
    private fun topUpCenterOutcome(
        client: BillingClient,
        state: PayFlowState,
        storeCurrency: String
    ): Observable<PayFlowOutcome> {
        // The same display name goes into the token submission and into the URL, so both name one
        // billing option.
        val billingOption = PayPlat.GoogleExternalPayments.getDisplayName()
        host.reportClient.reportStarting("ExternalPaymentsGetToken", "Requesting external transaction token")
        // The token is fetched, then submitted with the configured timeout; the pair keeps the
        // token next to the intention id the submission emits, since the URL needs both.
        return BillingProgramManager.getExternalTransactionToken(client, PROGRAM)
            .doOnNext { host.reportClient.reportSuccess("ExternalPaymentsGetToken", "External transaction token created") }
            .doOnError { t -> host.reportClient.reportFailure("ExternalPaymentsGetToken", t, "Failed to create external transaction token: ") }
            .flatMap { token ->
                SubmitTokenHelper.submit(
                    host.reportClient, "ExternalPaymentsSubmitToken", token, billingOption,
                    host.productId, storeCurrency, state.storeCountry,
                    PaymentFlowConfig.getTimeoutSeconds().toLong()
                ).map { intentionId -> token to intentionId }
            }
            .map<PayFlowOutcome> { (token, intentionId) ->
                val reply = state.listAppPayPlatReply
                // With no pay-plat reply in state, the order list and notice flags are both false.
                val url = TopUpCenterUrlBuilder.buildUrl(
                    token, intentionId, host.productId, storeCurrency, billingOption,
                    reply?.showOrderList ?: false, reply?.showNotice ?: false
                )
                ComboLog.d("$TAG: top-up center ready, intention_id=$intentionId")
                PayFlowOutcome.ReadyToLaunchExternalPayments(url, null)
            }
    }

    companion object {
        const val TAG = "ExternalPaymentsFlow"

        /** Google Play's External Payments billing program. */
        const val PROGRAM = 4

        /** The SDK opens the top-up center itself once the player takes the option. */
        const val LAUNCH_MODE_CALLER_WILL_LAUNCH_LINK = 2

        /**
         * Both checks delegate to BillingProgramManager with the exception as given.
         */
        fun shouldFallbackToGpb(exception: ExternalPaymentsException): Boolean =
            BillingProgramManager.shouldFallbackToGpb(exception)

        fun isServiceDisconnected(exception: ExternalPaymentsException): Boolean =
            BillingProgramManager.isServiceDisconnected(exception)
    }
}
