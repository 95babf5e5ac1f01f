package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.torvinor.framework.utils.ComboLog
import com.dalvivex.sdk.platform.PassportOSHelper
import com.dalvivex.sdk.platform.constants.PayPlat
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowOutcome
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowState
import com.dalvivex.sdk.platform.module.pay.google.core.util.PaymentFlowConfig
import com.dalvivex.sdk.platform.module.pay.google.core.util.SubmitTokenHelper
import com.dalvivex.sdk.platform.module.pay.google.core.util.TopUpCenterUrlBuilder
import com.dalvivex.sdk.platform.trace.MDKOSTracker
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.dalvivex.sdk.platform.common.utils.OSTools
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * External offer flow for Google Play Billing.
 *
 * Responsible for:
 * 1. Checking EXTERNAL_OFFER availability
 * 2. Getting external transaction token
 * 3. Composing and launching Google disclosure dialog
 * 4. Submitting token to server
 * 5. Building Top-Up Center URL with product information
 * 6. Launching the URL in the user's browser via [launchInBrowser]
 * 7. Mapping error responses to specific exceptions
 *
 * Performs cross-login (if available) to bridge the SDK session to the
 * external browser, so the user doesn't have to log in again.
 * Falls back to opening the Top-Up Center URL directly if cross-login
 * is unavailable or fails.
 */
internal class ExternalOfferFlow(
    private val host: GooglePayClient
) {

    /**
     * Emits a single ReadyToLaunchExternalOffer carrying the Top-Up Center URL; it does not open
     * the browser itself (see launchInBrowser). BillingProgramException is rewrapped as
     * ExternalOfferException with the same responseCode; all other errors pass through unchanged.
     */
    fun execute(
        activity: Activity,
        state: PayFlowState
    ): Observable<PayFlowOutcome> {
        // Base tracking payload. Each event copies it with HashMap(trackExt), so step-specific
        // keys such as error_code or transaction_id never leak into later events. Null product,
        // currency or country are sent as empty strings.
        val trackExt = hashMapOf<String, Any>(
            "goods_id" to (host.productId ?: ""),
            "currency" to (host.currency ?: ""),
            "amount" to host.amount.toString(),
            "billing_option" to PayPlat.GoogleExternalOffers.getDisplayName(),
            "store_country" to (state.storeCountry ?: "")
        )
        ComboLog.d(
            "$TAG: === EXTERNAL OFFER FLOW START === " +
                "goods_id=${host.productId}, storeCountry=${state.storeCountry}"
        )

        // ── Step 1: Make sure the BillingClient is built with EXTERNAL_OFFER ──
        return ensureExternalOfferEnabled()
            .flatMap { billingClient ->
                // ── Step 2: Check EXTERNAL_OFFER availability ──
                ComboLog.d("$TAG: Step 2: isExternalOfferAvailableAsync → checking availability...")
                // Each scene name is used for its reportStarting, reportSuccess and reportFailure
                // calls; the strings must stay identical for these to pair up.
                host.reportClient.reportStarting("ExternalOfferCheckAvailability", "Checking external offer availability")
                BillingProgramManager.checkAvailability(
                    billingClient, 3, "External Offers"
                )
                    .doOnNext {
                        ComboLog.d("$TAG: Step 2 OK: external offer available")
                        host.reportClient.reportSuccess("ExternalOfferCheckAvailability", "External offer available")
                    }
                    .doOnError { t ->
                        MDKOSTracker.trackExternalOffer(0, 2, HashMap(trackExt).apply { put("error_code", if (t is BillingProgramException) t.responseCode else -1) })
                        // error_code is the BillingProgramException responseCode, or -1 for any
                        // other throwable. The same rule applies at Steps 3 and 4. In
                        // trackExternalOffer, the first argument is 0 in error handlers and 1 on
                        // success paths, and the second is the step number.
                        host.reportClient.reportFailure(
                            "ExternalOfferCheckAvailability",
                            t, "Failed to check external offer availability: "
                        )
                    }
                    .map { billingClient }
            }
            .flatMap { billingClient ->
                // ── Step 3: Get external transaction token ──
                ComboLog.d("$TAG: Step 3: createExternalOfferReportingToken → requesting token...")
                host.reportClient.reportStarting("ExternalOfferGetToken", "Requesting external transaction token")
                BillingProgramManager.getExternalTransactionToken(billingClient)
                    .doOnNext {
                        ComboLog.d("$TAG: Step 3 OK: external transaction token created")
                        host.reportClient.reportSuccess("ExternalOfferGetToken", "External transaction token created")
                    }
                    .doOnError { t ->
                        MDKOSTracker.trackExternalOffer(0, 3, HashMap(trackExt).apply { put("error_code", if (t is BillingProgramException) t.responseCode else -1) })
                        host.reportClient.reportFailure(
                            "ExternalOfferGetToken",
                            t, "Failed to create external transaction token: "
                        )
                    }
                    .map { token -> billingClient to token }
            }
            // The disclosure dialog is launched from the main thread.
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { (billingClient, token) ->
                // ── Step 4: Show information dialog + launch ──
                ComboLog.d("$TAG: Step 4: showExternalOfferInformationDialog → launching Google disclosure...")
                host.reportClient.reportStarting("ExternalOfferLaunchDisclosure", "Launching Google disclosure dialog")
                // Track disclosure shown before launching the dialog.
                MDKOSTracker.trackExternalOffer(1, 4, HashMap(trackExt))
                // The disclosure gets its own display URL, built without the token or intention
                // id, because these are not needed to show the dialog.
                val displayUrl = TopUpCenterUrlBuilder.buildDisplayUrl()
                ComboLog.d("$TAG: Step 4: displayUrl=$displayUrl")
                // The token is already obtained here but is submitted only after this emits. A
                // disclosure that errors or is canceled therefore never submits the token.
                BillingProgramManager.launchExternalLink(activity, billingClient, displayUrl)
                    .doOnNext {
                        ComboLog.d("$TAG: Step 4 OK: disclosure completed")
                        host.reportClient.reportSuccess("ExternalOfferLaunchDisclosure", "Disclosure completed")
                    }
                    .doOnError { t ->
                        MDKOSTracker.trackExternalOffer(0, 4, HashMap(trackExt).apply { put("error_code", if (t is BillingProgramException) t.responseCode else -1) })
                        host.reportClient.reportFailure(
                            "ExternalOfferLaunchDisclosure",
                            t, "Failed to show external offer disclosure: "
                        )
                    }
                    .map { token }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .flatMap { token ->
                // ── Showing top loading view ──
                ReplaceableUIManager.showToastWithLoading(activity, OSTools.getString("loading"))
                // ── Step 5: Submit token ──
                submitExternalTransactionToken(token, state, PaymentFlowConfig.getTimeoutSeconds().toLong())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnNext {
                        ComboLog.d("$TAG: Step 5 OK: token submitted")
                    }
                    .doOnError { t ->
                        ComboLog.e("$TAG: Step 5 failed: ${t.message}")
                    }
                    .map { intentionId -> token to intentionId }
            }
            .doOnNext { (_, intentionId) ->
                MDKOSTracker.trackExternalOffer(1, 5, HashMap(trackExt).apply { put("transaction_id", intentionId) })
            }
            .map<PayFlowOutcome> { (token, intentionId) ->
                // ── Step 6: Build Top-Up Center URL ──
                ComboLog.d("$TAG: Step 6: Building Top-Up Center URL...")
                // The value passed as price is the SKU's currency code, not an amount. It is empty
                // when skuDetails is missing, and it matches what submitExternalTransactionToken
                // sends.
                val price = state.skuDetails?.priceCurrencyCode ?: ""
                val listAppPayPlatReply = state.listAppPayPlatReply
                // Without a listAppPayPlatReply, both the order-list and notice flags default to
                // false.
                val showOrderList = listAppPayPlatReply?.showOrderList ?: false
                val showNotice = listAppPayPlatReply?.showNotice ?: false
                val url = TopUpCenterUrlBuilder.buildUrl(
                    token,
                    intentionId,
                    host.productId,
                    price,
                    PayPlat.GoogleExternalOffers.getDisplayName(),
                    showOrderList,
                    showNotice
                )
                ComboLog.d("$TAG: Step 6 OK: Top-Up Center URL built (len=${url.length}), intention_id=$intentionId")
                PayFlowOutcome.ReadyToLaunchExternalOffer(url)
            }
            .onErrorResumeNext { e: Throwable ->
                when (e) {
                    is ExternalOfferUserCanceledException -> Observable.error(e)
                    is ExternalOfferException -> Observable.error(e)
                    is BillingProgramException -> Observable.error(
                        ExternalOfferException(
                            e.message ?: "Unknown error", e.responseCode
                        )
                    )
                    else -> Observable.error(e)
                }
            }
    }

    /**
     * Ensures the BillingClient is built with EXTERNAL_OFFER before Step 2.
     * Returns the connected client if it already is; otherwise rebuilds it
     * via [rebuildBillingClient].
     */
    private fun ensureExternalOfferEnabled(): Observable<BillingClient> {
        // readyProgram is read only after ensureConnected emits, so it reflects the connected
        // client rather than the state at call time.
        val payAgent = GoogleIABAgent.INSTANCE
        host.reportClient.reportStarting("EnsureExternalOfferEnabled", "Ensuring BillingClient has EXTERNAL_OFFER")

        ComboLog.d(
            "$TAG: Step 1: ensureExternalOfferEnabled → " +
                "targetProgram=${payAgent.targetProgram}, readyProgram=${payAgent.readyProgram}"
        )

        // Use ensureConnected() to get the client reference without forcing a
        // program switch. We check readyProgram first — if the client is already
        // built with EXTERNAL_OFFER, we skip the rebuild entirely.
        return payAgent.ensureConnected().flatMap { client ->
            if (payAgent.readyProgram == GoogleIABAgent.BillingProgram.EXTERNAL_OFFER) {
                ComboLog.d("$TAG: Step 1 OK: BillingClient already has EXTERNAL_OFFER, no rebuild needed")
                host.reportClient.reportSuccess(
                    "EnsureExternalOfferEnabled",
                    "BillingClient already has EXTERNAL_OFFER"
                )
                // The client already carries EXTERNAL_OFFER, so it is reused and no rebuild is
                // needed.
                Observable.just(client)
            } else {
                ComboLog.d(
                    "$TAG: Step 1: BillingClient needs rebuild → " +
                        "targetProgram=${payAgent.targetProgram}, readyProgram=${payAgent.readyProgram}"
                )
                ComboLog.d("$TAG: BillingClient not built with EXTERNAL_OFFER, rebuilding...")
                host.reportClient.reportStarting(
                    "EnsureExternalOfferEnabled",
                    "BillingClient needs rebuild for EXTERNAL_OFFER, target=${payAgent.targetProgram}, ready=${payAgent.readyProgram}"
                )
                // The second reportStarting for the same scene records target and ready programs.
                // No reportSuccess follows for this scene on this path; BillingClientRebuild
                // reports the outcome instead.
                rebuildBillingClient(payAgent)
            }
        }
    }

    /**
     * Rebuild the BillingClient for EXTERNAL_OFFER directly via [GoogleIABAgent.rebuildForExternalOffer].
     */
    private fun rebuildBillingClient(
        payAgent: GoogleIABAgent
    ): Observable<BillingClient> {
        ComboLog.d("$TAG: BillingClient REBUILD START → target=EXTERNAL_OFFER")
        host.reportClient.reportStarting("BillingClientRebuild", "Rebuilding BillingClient for EXTERNAL_OFFER")
        // Bridges the callback into Rx. If the subscriber has unsubscribed before the callback
        // fires, nothing is emitted and the Observable never completes.
        return Observable.create { subscriber ->
            payAgent.rebuildForExternalOffer { client ->
                if (!subscriber.isUnsubscribed) {
                    ComboLog.d(
                        "$TAG: BillingClient REBUILD CALLBACK → EXTERNAL_OFFER " +
                            "state=${client.connectionState}, isReady=${client.isReady}"
                    )
                    // Report a failure if the rebuilt client is not ready; the client is emitted either way.
                    if (client.isReady) {
                        host.reportClient.reportSuccess(
                            "BillingClientRebuild", "BillingClient rebuilt with EXTERNAL_OFFER"
                        )
                    } else {
                        host.reportClient.reportFailure(
                            "BillingClientRebuild",
                            BillingProgramException("BillingClient rebuild callback received non-ready client (state=${client.connectionState})"),
                            "BillingClient rebuild for EXTERNAL_OFFER did not reach ready state: "
                        )
                    }
                    // A non-ready client is still passed downstream, so the chain continues into
                    // the Step 2 availability check instead of ending here.
                    subscriber.onNext(client)
                    subscriber.onCompleted()
                }
            }
        }
    }

    /**
     * Submits the external offer reporting token to the platform.
     * Delegates to the shared [SubmitTokenHelper] with ExternalOffer-specific
     * parameters.
     */
    internal fun submitExternalTransactionToken(
        token: String,
        state: PayFlowState,
        timeoutSeconds: Long
    ): Observable<String> {
        // Step 5 is reported through SubmitTokenHelper, which receives reportClient and the scene
        // name, so execute only logs it. The emitted String is the intention id, later used as
        // transaction_id and in the URL.
        return SubmitTokenHelper.submit(
            host.reportClient,
            "ExternalOfferSubmitToken",
            token,
            PayPlat.GoogleExternalOffers.getDisplayName(),
            host.productId,
            state.skuDetails?.priceCurrencyCode ?: "",
            state.storeCountry,
            timeoutSeconds
        )
    }

    /**
     * Performs cross-login, opens the Top-Up Center URL in an external browser,
     * and reports launch success/failure.
     *
     * @param activity      the activity to launch the browser from
     * @param topUpCenterUrl the URL returned by [execute]
     * @param onLaunched     callback on successful browser launch
     * @param launchScene    report scene name for tracking (defaults to ExternalOfferLaunchBrowser)
     * @param onFailed       callback on browser launch failure
     */
    fun launchInBrowser(
        activity: Activity,
        topUpCenterUrl: String,
        onLaunched: () -> Unit,
        onFailed: (Throwable) -> Unit,
        launchScene: String = "ExternalOfferLaunchBrowser"
    ) {
        ComboLog.d(
            "$TAG: Step 7: requesting cross-login for Top-Up Center URL " +
                "(len=${topUpCenterUrl.length})..."
        )
        host.reportClient.reportStarting(launchScene, "Resolving cross-login for Top-Up Center")
        // Try to resolve a cross-login URL from the SToken so the user doesn't need
        // to log in again in the external browser.
        val passportPlatform = PassportOSHelper.passportPlatform()
        // Without a passport platform there is no SToken to exchange. This is reported as a
        // success for the scene, and the original URL is opened.
        if (passportPlatform == null) {
            // Passport not available, just open the URL directly
            ComboLog.w("$TAG: passport not available, opening Top-Up Center URL directly")
            host.reportClient.reportSuccess(launchScene, "Passport unavailable, opening URL directly")
            openInExternalBrowser(activity, topUpCenterUrl, launchScene, onLaunched, onFailed)
            return
        }

        // Both callbacks end in openInExternalBrowser, so cross-login only changes which URL is
        // opened, never whether a launch is attempted. A null or empty targetUrl falls back to the
        // original URL.
        passportPlatform.getCrossTokenUrlBySToken(
            topUpCenterUrl,
            { targetUrl ->
                val resolvedUrl = if (targetUrl.isNullOrEmpty()) topUpCenterUrl else targetUrl
                ComboLog.d(
                    "$TAG: Step 7 OK: cross-login resolved, opening browser " +
                        "(usedCrossLogin=${!targetUrl.isNullOrEmpty()})"
                )
                host.reportClient.reportSuccess(launchScene, "Cross-login resolved, launching browser")
                openInExternalBrowser(activity, resolvedUrl, launchScene, onLaunched, onFailed)
            },
            { code, msg ->
                ComboLog.w(
                    "$TAG: cross-login failed ($code: $msg), " +
                        "opening Top-Up Center URL directly"
                )
                // A cross-login failure is reported with no throwable and does not stop the
                // launch. The user simply has to log in in the browser.
                host.reportClient.reportFailure(
                    launchScene, null, "Cross-login failed (code=$code: $msg), opening URL directly without login"
                )
                openInExternalBrowser(activity, topUpCenterUrl, launchScene, onLaunched, onFailed)
            }
        )
    }

    /**
     * Opens the given URL in the user's browser via Intent.ACTION_VIEW.
     */
    internal fun openInExternalBrowser(
        activity: Activity,
        url: String,
        launchScene: String,
        onLaunched: () -> Unit,
        onFailed: (Throwable) -> Unit
    ) {
        // Catches any throwable from startActivity, for example when no activity handles
        // ACTION_VIEW for this URI. onLaunched sits inside the try, so an exception thrown by
        // onLaunched is also reported under launchScene and passed to onFailed.
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            activity.startActivity(intent)
            // Runs once startActivity returns, which only means the intent was dispatched, not
            // that the page loaded.
            onLaunched()
        } catch (e: Throwable) {
            ComboLog.e("$TAG: failed to open browser: ${e.message}")
            host.reportClient.reportFailure(launchScene, e, "Failed to open external browser: ")
            onFailed(e)
        }
    }

    companion object {
        const val TAG = "ExternalOfferFlow"

        /**
         * Check if the exception should trigger a GPB fallback.
         * Delegates to [BillingProgramManager.shouldFallbackToGpb] which contains
         * the actual classification logic.
         */
        fun shouldFallbackToGpb(exception: ExternalOfferException): Boolean {
            return BillingProgramManager.shouldFallbackToGpb(exception)
        }

        /**
         * Check if the exception indicates the BillingClient service connection
         * was disconnected. Delegates to [BillingProgramManager.isServiceDisconnected]
         * which contains the actual classification logic.
         */
        fun isServiceDisconnected(exception: ExternalOfferException): Boolean {
            return BillingProgramManager.isServiceDisconnected(exception)
        }
    }
}
