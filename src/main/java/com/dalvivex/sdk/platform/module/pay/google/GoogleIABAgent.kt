/*
 * Holds one process-wide Google Play BillingClient, rebuilds it for a chosen billing program, and
 * routes every billing operation through a connect step. Each public operation goes through
 * serviceCheck. It builds a standard client via init when none exists or the last one is CLOSED,
 * reconnects for targetProgram and hands the client to the operation. Rebuild methods destroy the
 * current client, build a new one with program flags or listeners, and record targetProgram at
 * once but readyProgram only after a matching successful connect. After the first standard
 * connect, the BillingConfig country may pick another program and cause one proactive rebuild. The
 * launch observables race the shared purchase listener against the alternative-billing listeners
 * and emit whichever answers first.
 */
package com.dalvivex.sdk.platform.module.pay.google

import android.app.Activity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.DeveloperBillingOptionParams
import com.android.billingclient.api.DeveloperProvidedBillingDetails
import com.android.billingclient.api.DeveloperProvidedBillingListener
import com.android.billingclient.api.EnableBillingProgramParams
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.UserChoiceBillingListener
import com.android.billingclient.api.UserChoiceDetails
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.LogUtils
import com.dalvivex.sdk.platform.common.utils.KibanaDataReportUtils
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleAcknowledge
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleLaunchBillingFlow
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryProductDetail
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleQueryPurchase
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleShowInAppMessage
import com.dalvivex.sdk.platform.module.pay.google.base.GoogleStartConnect
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.google.core.ExternalPaymentsFlow
import com.dalvivex.sdk.platform.module.pay.google.core.util.PaymentFlowConfig

import rx.Observable
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

/**
 * The private constructor leaves GoogleIABAgentHolder as the only place an instance is created.
 */
class GoogleIABAgent private constructor() {

    companion object {
        const val TAG = "GoogleIABAgent"
        /**
         * Reads the holder object, which is initialized once on first access, so every caller
         * shares one agent and one billingClient state.
         */
        val INSTANCE: GoogleIABAgent = GoogleIABAgentHolder.holder
    }

    // region Member variables

    private var billingClient: BillingClient? = null
    /**
     * Registered via setListener on every client buildClient creates, so purchase updates from any
     * rebuilt client reach this same object; the launch observables read them through its
     * createSubject.
     */
    val launchBillingFlow = GoogleLaunchBillingFlow()
    /**
     * Replaced by destroy on every rebuild, so each client generation connects through its own
     * connector.
     */
    private var googleServiceConnect = GoogleStartConnect()
    /**
     * Program named by the most recent connectForProgram call; serviceCheck reconnects with it, so
     * a rebuild changes which program later operations use.
     */
    var targetProgram: BillingProgram = BillingProgram.GPB
        private set
    /**
     * Null while a connection is in flight or when the last attempt left the client not ready; it
     * equals targetProgram only after that attempt succeeded.
     */
    var readyProgram: BillingProgram? = null
        private set

    // region UserChoiceBilling and ExternalPayments variables

    /**
     * UserChoiceBilling listener.
     *
     * Google Play only emits this callback if the user actually selects the
     * alternative-billing option. If the user stays on the normal Google Play
     * Billing path, this callback may never fire.
     */
    private val userChoiceBillingListener = UserChoiceBillingListener { userChoiceDetails ->
        LogUtils.d("[UserChoiceBilling] UserChoiceBillingListener callback tokenLen=${userChoiceDetails.externalTransactionToken.length}, products=${userChoiceDetails.products.size}")
        // With no subject created yet, the choice is only logged and then dropped.
        userChoiceBillingSubject?.onNext(userChoiceDetails)
    }
    /**
     * Overwritten by each createUserChoiceBillingSubject call, so only the latest launch receives
     * alternative-billing choices.
     */
    private var userChoiceBillingSubject: PublishSubject<UserChoiceDetails>? = null

    /**
     * External payments listener.
     *
     * Separate from UserChoiceBilling — this is registered through
     * [EnableBillingProgramParams] for the External payments program and is
     * called by Google Play when the user selects the developer-provided option.
     */
    private val developerProvidedBillingListener = DeveloperProvidedBillingListener { details ->
        LogUtils.d("[ExternalPayments] DeveloperProvidedBillingListener callback linkUri=${details.linkUri}, products=${details.products.size}")
        // As with UserChoiceBilling, details arriving before any subject exists are logged and
        // dropped.
        developerBillingSubject?.onNext(details)
    }
    private var developerBillingSubject: PublishSubject<DeveloperProvidedBillingDetails>? = null

    /**
     * Result for [launchGoogleIABWithUserChoiceBillingObservable].
     *
     * Exactly one result path should be emitted for one BillingFlow launch:
     * - [GooglePlay]: the normal Google Play purchase callback returned.
     * - [AlternativeBilling]: Google Play selected the developer-provided billing path.
     */
    sealed class UserChoiceBillingResult {
        /**
         * Carries the purchase list the shared listener delivered for this launch.
         */
        data class GooglePlay(val purchases: List<Purchase>) : UserChoiceBillingResult()
        data class AlternativeBilling(val details: UserChoiceDetails) : UserChoiceBillingResult()
    }

    /**
     * Same two-way split as UserChoiceBillingResult, for the External payments path.
     */
    sealed class DeveloperBillingResult {
        data class GooglePlay(val purchases: List<Purchase>) : DeveloperBillingResult()
        data class DeveloperBilling(val details: DeveloperProvidedBillingDetails) : DeveloperBillingResult()
    }

    /**
     * Must run before the flow is launched: a PublishSubject passes subscribers only items emitted
     * after they subscribe, so an earlier choice would be lost.
     */
    fun createUserChoiceBillingSubject(): PublishSubject<UserChoiceDetails> {
        return PublishSubject.create<UserChoiceDetails>().also {
            userChoiceBillingSubject = it
        }
    }

    /**
     * Same replace-the-field contract as createUserChoiceBillingSubject, feeding
     * developerProvidedBillingListener.
     */
    fun createDeveloperBillingSubject(): PublishSubject<DeveloperProvidedBillingDetails> {
        return PublishSubject.create<DeveloperProvidedBillingDetails>().also {
            developerBillingSubject = it
        }
    }

    // endregion


    // region Private methods

    /**
     * Build a [BillingClient] with optional billing program and listeners.
     *
     * @param billingProgram Billing program identifier, or null to use the
     *   standard Google Play connection path.
     * @param ucbListener UserChoiceBilling listener; when set, UserChoiceBilling
     *   is enabled on the client.
     * @param developerListener External payments listener; only used together
     *   with a non-null [billingProgram].
     */
    private fun buildClient(
        billingProgram: Int? = null,
        ucbListener: UserChoiceBillingListener? = null,
        developerListener: DeveloperProvidedBillingListener? = null
    ): BillingClient {
        // Every variant shares the purchase listener, pending one-time purchases and automatic
        // service reconnection; only the program and listener options below differ.
        val builder = BillingClient.newBuilder(ComboApplication.getContext())
            .setListener(launchBillingFlow)
            .enablePendingPurchases(
                PendingPurchasesParams
                    .newBuilder().enableOneTimeProducts()
                    .build()
            )
            .enableAutoServiceReconnection()
        // With both arguments, the program is enabled through params that carry the listener. With
        // only the program, the plain flag overload is used. A developer listener without a
        // program is ignored.
        if (developerListener != null && billingProgram != null) {
            builder.enableBillingProgram(
                EnableBillingProgramParams.newBuilder()
                    .setBillingProgram(billingProgram)
                    .setDeveloperProvidedBillingListener(developerListener)
                    .build()
            )
        } else if (billingProgram != null) {
            builder.enableBillingProgram(billingProgram)
        }
        // Independent of the program branch above; rebuildForUserChoiceBilling passes this
        // listener and no program.
        if (ucbListener != null) {
            builder.enableUserChoiceBilling(ucbListener)
        }
        return builder.build()
    }

    /**
     * Connect to Google Play for a specific target program.
     *
     * [readyProgram] is only set once the client is ready and the target
     * program has not changed in the meantime.
     */
    private fun connectForProgram(
        program: BillingProgram,
        connectedCallback: (BillingClient) -> Unit
    ) {
        // Set before connecting so a later call can overtake this one. For example, a
        // UserChoiceBilling rebuild followed at once by a GPB rebuild leaves targetProgram as GPB,
        // so the earlier callback sees a mismatch and leaves readyProgram alone.
        targetProgram = program
        // Cleared for the whole attempt, so readyProgram never names a program whose connection
        // has not yet succeeded.
        readyProgram = null
        // Precondition: billingClient is non-null, because each caller assigns it just before or
        // serviceCheck has checked it. The callback is forwarded whether or not the client became
        // ready, so callers must check isReady themselves.
        googleServiceConnect.connect(billingClient!!) { client ->
            if (client.isReady && targetProgram == program) {
                readyProgram = program
            }
            connectedCallback(client)
        }
    }

    /**
     * Builds a client with no program flag and no alternative listener, and returns true
     * unconditionally, so billingClientCheck never reports failure.
     */
    private fun init(): Boolean {
        LogUtils.d("GoogleIABAgent: billingClient ON_CREATE (basic, no alternative billing program)")
        billingClient = buildClient()

        // Only this initial connect starts country resolution; none of the rebuild methods do.
        connectForProgram(BillingProgram.GPB) { client ->
            resolveCountryEagerly(client)
        }
        return true
    }

    /**
     * Once per agent, and only when web checkout is enabled, query the
     * BillingConfig and rebuild the client for the program resolved from the
     * billing country if it differs from [readyProgram].
     */
    private fun resolveCountryEagerly(client: BillingClient) {
        if (eagerResolutionFired) {
            return
        }
        // A disabled config returns before the flag is set, so a later init checks again. Once the
        // query is issued, the flag stays set even if the query fails.
        if (!PaymentFlowConfig.isWebCheckoutEnabled()) {
            LogUtils.d("GoogleIABAgent: Eager resolution skipped — enable_web_checkout off; staying on standard GPB")
            return
        }
        eagerResolutionFired = true
        LogUtils.d("GoogleIABAgent: Eager country resolution triggered...")
        h5Log("Eager country resolution: getBillingConfigAsync starting")

        // Runs asynchronously; its result is compared with readyProgram as it stands when the
        // callback arrives, not when the query started.
        client.getBillingConfigAsync(
            GetBillingConfigParams.newBuilder().build()
        ) { billingResult, billingConfig ->
            if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                LogUtils.d("GoogleIABAgent: Eager getBillingConfigAsync failed (code=${billingResult.responseCode}): ${billingResult.debugMessage}. Skipping eager resolution — payment-time will retry.")
                h5Log("Eager getBillingConfigAsync failed (code=${billingResult.responseCode}): ${billingResult.debugMessage}")
                return@getBillingConfigAsync
            }

            // A null config gives a null country, which is still passed to resolve.
            val country = billingConfig?.countryCode
            val rule = PaymentFlowConfig.resolve(country)
            val billingProgram = rule.billingProgram
            // An unknown program value resolves to null and triggers no rebuild
            val targetBillingProgram = if (billingProgram != null) {
                BillingProgram.values().firstOrNull { it.billingProgram == billingProgram }
            } else {
                BillingProgram.GPB
            }
            LogUtils.d(
                "GoogleIABAgent: Eager BillingConfig: code=${billingResult.responseCode}, " +
                    "country=$country, flow=${rule.flow}, billingProgram=$billingProgram, " +
                    "targetProgram=$targetProgram, readyProgram=$readyProgram"
            )
            h5Log(
                "Eager getBillingConfigAsync success: country=$country, targetProgram=$targetProgram, " +
                    "readyProgram=$readyProgram"
            )
            // Compared with readyProgram, not targetProgram. If the first GPB connect succeeded,
            // readyProgram is GPB and a GPB result changes nothing. If it left the client not
            // ready, readyProgram is null and a GPB result still forces a fresh GPB rebuild. A
            // null result with a null readyProgram is skipped.
            if (targetBillingProgram != readyProgram) {
                when (targetBillingProgram) {
                    BillingProgram.GPB -> {
                        LogUtils.d("GoogleIABAgent: Proactive rebuild for standard GPB")
                        h5Log("Proactive BillingClient rebuild for standard GPB")
                        // Each rebuild destroys the client whose connect callback is running this
                        // code and starts a new connection; the completion lambdas only report.
                        rebuildForStandardGpb { rebuilt ->
                            h5Log("Proactive standard GPB rebuild connected: isReady=${rebuilt.isReady}, readyProgram=$readyProgram")
                        }
                    }
                    BillingProgram.USER_CHOICE_BILLING -> {
                        LogUtils.d("GoogleIABAgent: Proactive rebuild for USER_CHOICE_BILLING")
                        h5Log("Proactive BillingClient rebuild for USER_CHOICE_BILLING")
                        rebuildForUserChoiceBilling { rebuilt ->
                            h5Log("Proactive USER_CHOICE_BILLING rebuild connected: isReady=${rebuilt.isReady}, readyProgram=$readyProgram")
                        }
                    }
                    BillingProgram.EXTERNAL_PAYMENTS -> {
                        LogUtils.d("GoogleIABAgent: Proactive rebuild for EXTERNAL_PAYMENTS")
                        h5Log("Proactive BillingClient rebuild for EXTERNAL_PAYMENTS")
                        rebuildForExternalPayments { rebuilt ->
                            h5Log("Proactive EXTERNAL_PAYMENTS rebuild connected: isReady=${rebuilt.isReady}, readyProgram=$readyProgram")
                        }
                    }
                    else -> if (targetBillingProgram != null && billingProgram != null) {
                        // Of the four entries, only EXTERNAL_OFFER reaches this branch with a
                        // mapped program; a null mapping fails the condition and nothing is
                        // rebuilt.
                        LogUtils.d("GoogleIABAgent: Proactive rebuild for billingProgram=$billingProgram")
                        h5Log("Proactive BillingClient rebuild for billingProgram=$billingProgram")
                        rebuildWithProgram(
                            billingProgram,
                            targetBillingProgram
                        ) { rebuilt ->
                            h5Log("Proactive billingProgram=$billingProgram rebuild connected: isReady=${rebuilt.isReady}, readyProgram=$readyProgram")
                        }
                    }
                }
            }
        }
    }

    /**
     * Query the billing country code from Google Play's BillingConfig.
     *
     * Emits the country code, or null on failure.
     */
    fun queryBillingCountry(): Observable<String> {
        // Goes through ensureConnected, so calling this also reconnects for targetProgram and
        // clears readyProgram until that connect returns.
        return ensureConnected().flatMap { billingClient ->
            if (billingClient.isReady) {
                // Emits exactly one value and completes on both paths: the country code on OK with
                // a config, null otherwise.
                Observable.create<String> { subscriber ->
                    billingClient.getBillingConfigAsync(
                        GetBillingConfigParams.newBuilder().build()
                    ) { billingResult, billingConfig ->
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK
                            && billingConfig != null
                        ) {
                            subscriber.onNext(billingConfig.countryCode)
                            subscriber.onCompleted()
                        } else {
                            subscriber.onNext(null)
                            subscriber.onCompleted()
                        }
                    }
                }
            } else {
                // A client that did not become ready yields null rather than an error.
                Observable.just<String>(null)
            }
        }
    }

    /**
     * Destroy current BillingClient and rebuild with the given program flag.
     * Calls [onConnected] once the new BillingClient connection attempt returns.
     *
     * Used by the ExternalOffer rebuild and by eager resolution for other programs.
     */
    private fun rebuildWithProgram(
        billingProgram: Int,
        targetBillingProgram: BillingProgram,
        onConnected: (BillingClient) -> Unit
    ) {
        // Tearing down first ends the old connection and swaps the connector before the new client
        // is assigned.
        destroy()
        LogUtils.d("GoogleIABAgent: billingClient REBUILD (program flag=$billingProgram)")
        billingClient = buildClient(billingProgram = billingProgram)
        connectForProgram(targetBillingProgram, onConnected)
    }

    /**
     * Rebuild the BillingClient for the External Offer program (program flag 3).
     */
    fun rebuildForExternalOffer(onConnected: (BillingClient) -> Unit) {
        // A preset over rebuildWithProgram; this literal and the EXTERNAL_OFFER enum value must
        // stay equal for eager resolution to see the program as already ready.
        rebuildWithProgram(
            billingProgram = 3,
            targetBillingProgram = BillingProgram.EXTERNAL_OFFER,
            onConnected = onConnected
        )
    }

    /**
     * Rebuild the BillingClient for the standard Google Play Billing flow,
     * without any program flag.
     */
    fun rebuildForStandardGpb(onConnected: (BillingClient) -> Unit) {
        // Same order as every rebuild: destroy, build, then connectForProgram, which records
        // targetProgram before the new connection returns.
        destroy()
        LogUtils.d("GoogleIABAgent: billingClient REBUILD (standard GPB, no program flag)")
        billingClient = buildClient()
        connectForProgram(BillingProgram.GPB, onConnected)
    }

    /**
     * Rebuild the BillingClient with the UserChoiceBilling listener enabled.
     */
    fun rebuildForUserChoiceBilling(onConnected: (BillingClient) -> Unit) {
        destroy()
        LogUtils.d("GoogleIABAgent: billingClient REBUILD (USER_CHOICE_BILLING)")
        LogUtils.d("[UserChoiceBilling] rebuildForUserChoiceBilling start")
        // UserChoiceBilling is enabled by listener alone, with no program flag; the enum sentinel
        // is used only to match resolve results.
        billingClient = buildClient(ucbListener = userChoiceBillingListener)
        connectForProgram(BillingProgram.USER_CHOICE_BILLING) { client ->
            LogUtils.d("[UserChoiceBilling] rebuildForUserChoiceBilling callback state=${client.connectionState}, isReady=${client.isReady}, targetProgram=$targetProgram, readyProgram=$readyProgram")
            onConnected(client)
        }
    }

    /**
     * Rebuild the BillingClient for the External Payments program (program
     * flag 4) with the developer-provided billing listener attached.
     */
    fun rebuildForExternalPayments(onConnected: (BillingClient) -> Unit) {
        destroy()
        LogUtils.d("GoogleIABAgent: billingClient REBUILD (EXTERNAL_PAYMENTS)")
        // Both arguments are set, so buildClient takes the params branch that attaches
        // developerProvidedBillingListener.
        billingClient = buildClient(billingProgram = ExternalPaymentsFlow.PROGRAM,
            developerListener = developerProvidedBillingListener)
        connectForProgram(BillingProgram.EXTERNAL_PAYMENTS) { client ->
            LogUtils.d("[ExternalPayments] rebuildForExternalPayments callback state=${client.connectionState}, isReady=${client.isReady}, targetProgram=$targetProgram, readyProgram=$readyProgram")
            onConnected(client)
        }
    }

    internal fun launchGoogleIABWithUserChoiceBillingObservable(
        activity: Activity,
        productDetailCompat: ProductDetailCompat
    ): Observable<UserChoiceBillingResult> {
        // The body runs once per subscription. The subjects are created and subscribed before
        // launching, so a callback fired during or just after the launch is not missed.
        return Observable.create<UserChoiceBillingResult> { subscriber ->
            LogUtils.d("[UserChoiceBilling] launch observable subscribe targetProgram=$targetProgram, readyProgram=$readyProgram")
            val compositeSubscription = CompositeSubscription()
            // Tying the composite to the subscriber means that when the outer take(1) unsubscribes
            // after the first result, the subscription to the losing subject is dropped too.
            subscriber.add(compositeSubscription)

            // Whichever of the two subjects emits first wins; the outer take(1) ensures at most
            // one result even if both fire.
            val googlePlaySubject = launchBillingFlow.createSubject()
            val userChoiceSubject = createUserChoiceBillingSubject()

            compositeSubscription.add(
                googlePlaySubject.take(1).subscribe(
                    { purchases ->
                        LogUtils.d("[UserChoiceBilling] PurchasesUpdated callback size=${purchases.size}")
                        subscriber.onNext(UserChoiceBillingResult.GooglePlay(purchases))
                        subscriber.onCompleted()
                    },
                    { throwable: Throwable ->
                        LogUtils.d("[UserChoiceBilling] PurchasesUpdated callback error=${throwable.message}")
                        // An error arriving after the other path already finished is discarded
                        // instead of going to a closed subscriber.
                        if (!subscriber.isUnsubscribed) {
                            subscriber.onError(throwable)
                        }
                    }
                )
            )

            compositeSubscription.add(
                userChoiceSubject.take(1).subscribe(
                    { userChoiceDetails ->
                        LogUtils.d("[UserChoiceBilling] Alternative billing callback tokenLen=${userChoiceDetails.externalTransactionToken.length}, products=${userChoiceDetails.products.size}")
                        subscriber.onNext(UserChoiceBillingResult.AlternativeBilling(userChoiceDetails))
                        subscriber.onCompleted()
                    },
                    { throwable: Throwable ->
                        LogUtils.d("[UserChoiceBilling] Alternative billing callback error=${throwable.message}")
                        if (!subscriber.isUnsubscribed) {
                            subscriber.onError(throwable)
                        }
                    }
                )
            )

            LogUtils.d("[UserChoiceBilling] launch observable launching BillingFlow")
            // userChoiceBillingListener is attached only by rebuildForUserChoiceBilling, so the
            // AlternativeBilling result can only come from a client built there.
            launchGoogleIAB(activity, productDetailCompat)
        }.take(1)
    }

    internal fun launchGoogleIABWithDeveloperOptionObservable(
        activity: Activity,
        productDetailCompat: ProductDetailCompat,
        developerBillingOptionParams: DeveloperBillingOptionParams
    ): Observable<DeveloperBillingResult> {
        // Mirrors the UserChoiceBilling observable, with developerBillingSubject as the competing
        // source.
        return Observable.create<DeveloperBillingResult> { subscriber ->
            LogUtils.d("[ExternalPayments] launch observable subscribe targetProgram=$targetProgram, readyProgram=$readyProgram")
            val compositeSubscription = CompositeSubscription()
            subscriber.add(compositeSubscription)

            val googlePlaySubject = launchBillingFlow.createSubject()
            val developerSubject = createDeveloperBillingSubject()

            compositeSubscription.add(
                googlePlaySubject.take(1).subscribe(
                    { purchases ->
                        LogUtils.d("[ExternalPayments] PurchasesUpdated callback size=${purchases.size}")
                        subscriber.onNext(DeveloperBillingResult.GooglePlay(purchases))
                        subscriber.onCompleted()
                    },
                    { throwable: Throwable ->
                        LogUtils.d("[ExternalPayments] PurchasesUpdated callback error=${throwable.message}")
                        if (!subscriber.isUnsubscribed) {
                            subscriber.onError(throwable)
                        }
                    }
                )
            )

            compositeSubscription.add(
                developerSubject.take(1).subscribe(
                    { details ->
                        LogUtils.d("[ExternalPayments] Developer-provided billing callback linkUri=${details.linkUri}, products=${details.products.size}")
                        subscriber.onNext(DeveloperBillingResult.DeveloperBilling(details))
                        subscriber.onCompleted()
                    },
                    { throwable: Throwable ->
                        LogUtils.d("[ExternalPayments] DeveloperBilling callback error=${throwable.message}")
                        if (!subscriber.isUnsubscribed) {
                            subscriber.onError(throwable)
                        }
                    }
                )
            )

            LogUtils.d("[ExternalPayments] launch observable launching BillingFlow with developer option")
            // developerProvidedBillingListener is attached only by rebuildForExternalPayments, so
            // the DeveloperBilling result can only come from a client built there.
            launchGoogleIABWithDeveloperOption(activity, productDetailCompat, developerBillingOptionParams)
        }.take(1)
    }

    fun launchGoogleIABWithDeveloperOption(
        activity: Activity,
        productDetailCompat: ProductDetailCompat,
        developerBillingOptionParams: DeveloperBillingOptionParams
    ) {
        // Differs from launchGoogleIAB only in passing the developer option params on to the flow.
        serviceCheck {
            launchBillingFlow.launchGoogleIAB(activity, it, productDetailCompat, developerBillingOptionParams)
        }
    }

    /**
     * All network requests must wait for the service to connect.
     */
    fun launchGoogleIAB(activity: Activity, productDetailCompat: ProductDetailCompat) {
        serviceCheck {
            launchBillingFlow.launchGoogleIAB(activity, it, productDetailCompat)
        }
    }

    /**
     * Each wrapper here only defers the helper until serviceCheck's connect callback supplies the
     * current client, ready or not.
     */
    fun queryPurchasesOffline(googleQueryPurchase: GoogleQueryPurchase) {
        serviceCheck { googleQueryPurchase.queryPurchases(it) }
    }

    fun queryProductDetails(queryProductDetails: GoogleQueryProductDetail) {
        serviceCheck { queryProductDetails.queryProductDetails(it) }
    }

    fun ackConsume(googleAcknowledge: GoogleAcknowledge) {
        serviceCheck { googleAcknowledge.ackConsume(it) }
    }

    fun showInAppMessages(activity: Activity, inAppMessages: GoogleShowInAppMessage) {
        serviceCheck { inAppMessages.showInAppMessages(activity, it) }
    }

    /**
     * Emits the client once the connect callback returns, even if it is not ready, and emits
     * nothing if the subscriber has already gone.
     */
    fun ensureConnected(): Observable<BillingClient> {
        return Observable.create<BillingClient> { subscriber ->
            serviceCheck { client ->
                if (!subscriber.isUnsubscribed) {
                    subscriber.onNext(client)
                    subscriber.onCompleted()
                }
            }
        }
    }

    /**
     * End the current connection and replace the connector, flushing
     * callbacks still pending on the old one.
     */
    fun destroy() {
        // endConnection is skipped for a client already CLOSED. billingClient itself is kept, so
        // the next serviceCheck sees CLOSED and falls back to init.
        billingClient?.let {
            if (it.connectionState != BillingClient.ConnectionState.CLOSED) {
                it.endConnection()
            }
        }
        // The replacement connector is installed before the old connector's pending callbacks are
        // flushed.
        val oldConnect = googleServiceConnect
        googleServiceConnect = GoogleStartConnect()
        oldConnect.syncCallback()
    }

    /**
     * billingClientCheck returns true on every path because init does, so every operation
     * proceeds; the let only guards the field.
     */
    private fun serviceCheck(connectedCallback: (BillingClient) -> Unit) {
        if (billingClientCheck()) {
            // Reconnects on every call and clears readyProgram until the callback. If init just
            // ran, targetProgram has already been reset to GPB.
            billingClient?.let { connectForProgram(targetProgram, connectedCallback) }
        }
    }

    /**
     * Belongs to the singleton agent, so the eager query is issued at most once for the agent's
     * lifetime.
     */
    private var eagerResolutionFired = false

    /**
     * billingClientCheck
     *
     * @return true if billingClient is not null and
     *              billingClient is not CLOSED(Already endConnection);
     *              otherwise the result of [init]
     */
    private fun billingClientCheck(): Boolean {
        // && binds tighter than ||. A live, non-CLOSED client short-circuits; otherwise init
        // builds a standard client, dropping any program the previous client used.
        return null != billingClient
                && BillingClient.ConnectionState.CLOSED != billingClient!!.connectionState
                || init()
    }

    /**
     * Used for config-resolution and rebuild messages; each is tagged with the GetBillingConfig
     * scene before reporting.
     */
    internal fun h5Log(message: String) {
        val attributes = KibanaDataReportUtils.create()
        attributes["scene"] = "GetBillingConfig"
        KibanaDataReportUtils.handleMessage(attributes, message)
    }

    /**
     * Supported billing program identifiers:
     * - [BillingProgram.USER_CHOICE_BILLING]: UserChoiceBilling, enabled through
     *   its own listener rather than a program flag
     * - [BillingProgram.EXTERNAL_PAYMENTS]: External payments program with the
     *   developer-provided billing listener
     */
    enum class BillingProgram(val billingProgram: Int?) {
        /** Standard Google Play Billing, no program flag */
        GPB(null),

        /** External offer program */
        EXTERNAL_OFFER(3),

        /** External payments program */
        EXTERNAL_PAYMENTS(ExternalPaymentsFlow.PROGRAM),

        /** UserChoiceBilling — DIFFERENT API from External payments */
        USER_CHOICE_BILLING(PaymentFlowConfig.USER_CHOICE_BILLING_SENTINEL)
    }

    // endregion

    // region Holder

    object GoogleIABAgentHolder {
        /**
         * Created on first access to GoogleIABAgentHolder, which the companion's INSTANCE
         * triggers.
         */
        val holder = GoogleIABAgent()
    }

    // endregion
}
