package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import android.net.Uri
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingProgramAvailabilityDetails
import com.android.billingclient.api.BillingProgramAvailabilityListener
import com.android.billingclient.api.BillingProgramReportingDetails
import com.android.billingclient.api.BillingProgramReportingDetailsListener
import com.android.billingclient.api.BillingProgramReportingDetailsParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.LaunchExternalLinkParams
import com.android.billingclient.api.LaunchExternalLinkResponseListener
import com.landaRen.support.utils.LogUtils
import rx.Observable

/**
 * Core Billing Program manager.
 *
 * Provides:
 * - [shouldFallbackToGpb]: decides whether to fall back to standard
 *   Google Play Billing when a billing-program error occurs
 * - [checkAvailability]: generic program availability probe
 * - [getExternalTransactionToken]: fetch an externalTransactionToken via
 *   BillingProgramReportingDetails
 * - [launchExternalLink]: launch the external link dialog
 *   via launchExternalLink
 *
 */
object BillingProgramManager {

    /**
     * Prefixed to every log line from this object.
     */
    const val TAG = "BillingProgramManager"

    /**
     * Billing response codes that indicate the current user/device is not
     * eligible for the requested billing program, or the program is currently
     * unavailable. In these cases the caller should fall back to standard GPB.
     */
    @JvmField
    val FALLBACK_TO_GPB_CODES: Set<Int> = setOf(
        BillingClient.BillingResponseCode.ERROR,
        BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED,
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE,
        BillingClient.BillingResponseCode.DEVELOPER_ERROR
    )

    // ==================== Core Decision Makers ====================

    /**
     * Determines whether a [BillingProgramException] warrants falling back
     * to standard Google Play Billing.
     */
    fun shouldFallbackToGpb(exception: BillingProgramException): Boolean =
        FALLBACK_TO_GPB_CODES.contains(exception.responseCode)

    /**
     * Determines whether a [BillingProgramException] indicates the Billing
     * Service is disconnected (SERVICE_DISCONNECTED=-1).
     */
    fun isServiceDisconnected(exception: BillingProgramException): Boolean =
        exception.responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED

    // ==================== Availability Probe ====================

    /**
     * Probes whether a given Billing Program is available for the current
     * user/device combination.
     *
     * @param client An already-connected [BillingClient]
     * @param billingProgram Billing program constant to check
     * @param programName Human-readable program name, used in log/error messages
     * @return Observable emitting true if available, error otherwise
     */
    fun checkAvailability(
        client: BillingClient,
        billingProgram: Int,
        programName: String = "BillingProgram($billingProgram)"
    ): Observable<Boolean> = Observable.create { subscriber ->
        LogUtils.d("$TAG: Checking $programName availability (program=$billingProgram)...")
        // Observable.create is cold, so every subscription issues a new availability request to
        // the client.
        client.isBillingProgramAvailableAsync(
            billingProgram,
            object : BillingProgramAvailabilityListener {
                override fun onBillingProgramAvailabilityResponse(
                    billingResult: BillingResult,
                    details: BillingProgramAvailabilityDetails
                ) {
                    // The Billing callback can arrive after the subscriber has gone away, so a
                    // late result is dropped rather than emitted. The async probe itself is not
                    // cancelled by unsubscribing.
                    if (subscriber.isUnsubscribed) return
                    val code = billingResult.responseCode
                    LogUtils.d(
                        "$TAG: $programName availability result: code=$code, " +
                            "message=${billingResult.debugMessage}"
                    )
                    // Only OK counts as available. The availability details are not read. Any
                    // other code becomes a BillingProgramUnavailableException carrying that code,
                    // so shouldFallbackToGpb can judge it; for example, BILLING_UNAVAILABLE leads
                    // to a fallback.
                    if (code == BillingClient.BillingResponseCode.OK) {
                        subscriber.onNext(true)
                        subscriber.onCompleted()
                    } else {
                        subscriber.onError(
                            BillingProgramUnavailableException(programName, code)
                        )
                    }
                }
            }
        )
    }

    // ==================== External Transaction Token ====================

    /**
     * Obtains an `externalTransactionToken` from the Billing Library API.
     *
     * Calls `BillingClient.createBillingProgramReportingDetailsAsync()`
     * with the given [billingProgram] and extracts
     * `BillingProgramReportingDetails.externalTransactionToken`.
     *
     * @param client An already-connected [BillingClient]
     * @param billingProgram Billing program constant (defaults to 3)
     * @return Observable emitting the token string
     */
    fun getExternalTransactionToken(
        client: BillingClient,
        billingProgram: Int = 3
    ): Observable<String> = Observable.create { subscriber ->
        val params = BillingProgramReportingDetailsParams.newBuilder()
            .setBillingProgram(billingProgram)
            .build()

        LogUtils.d("$TAG: Requesting external transaction token (program=$billingProgram)...")
        // This runs on each subscription, so resubscribing requests a fresh token.
        client.createBillingProgramReportingDetailsAsync(
            params,
            object : BillingProgramReportingDetailsListener {
                override fun onCreateBillingProgramReportingDetailsResponse(
                    billingResult: BillingResult,
                    billingProgramReportingDetails: BillingProgramReportingDetails?
                ) {
                    // Same late-callback guard as in checkAvailability. Without it, onNext could
                    // reach a subscriber that has already unsubscribed.
                    if (subscriber.isUnsubscribed) return
                    // A null details object is treated as a failure even when the code is OK. The
                    // exception then carries OK, which is not in FALLBACK_TO_GPB_CODES, so no
                    // fallback follows in that case.
                    if (billingResult.responseCode ==
                        BillingClient.BillingResponseCode.OK &&
                        billingProgramReportingDetails != null
                    ) {
                        val token = billingProgramReportingDetails
                            .externalTransactionToken
                        // Only the token length is logged; the token value stays out of the logs.
                        LogUtils.d(
                            "$TAG: External transaction token obtained " +
                                "(tokenLen=${token.length})"
                        )
                        subscriber.onNext(token)
                        subscriber.onCompleted()
                    } else {
                        val code = billingResult.responseCode
                        LogUtils.e(
                            "$TAG: Token request failed " +
                                "(program=$billingProgram): $code - " +
                                "${billingResult.debugMessage}"
                        )
                        // The raw response code is preserved so callers can route it through
                        // shouldFallbackToGpb or isServiceDisconnected.
                        subscriber.onError(
                            BillingProgramException(
                                "Failed to get token: $code - " +
                                    "${billingResult.debugMessage}",
                                code
                            )
                        )
                    }
                }
            }
        )
    }

    // ==================== External Link Launch ====================

    /**
     * Launches the external link dialog provided by the Billing Library
     * before the user proceeds to an external page.
     *
     * @param activity Foreground [Activity]
     * @param client An already-connected [BillingClient]
     * @param linkUri The URI of the webpage the user should be directed to
     * @param billingProgram Billing program constant (defaults to 3)
     * @return Observable emitting true when the user proceeded (link dialog
     *   completed successfully), or error if canceled/failed
     */
    fun launchExternalLink(
        activity: Activity,
        client: BillingClient,
        linkUri: String,
        billingProgram: Int = 3
    ): Observable<Boolean> = Observable.create { subscriber ->
        val params = LaunchExternalLinkParams.newBuilder()
            .setBillingProgram(billingProgram)
            .setLinkType(1)
            .setLinkUri(Uri.parse(linkUri))
            .setLaunchMode(ExternalPaymentsFlow.LAUNCH_MODE_CALLER_WILL_LAUNCH_LINK)
            .build()

        LogUtils.d("$TAG: Launching external link dialog (program=$billingProgram)...")
        // This runs on each subscription, so subscribing twice launches the dialog twice.
        client.launchExternalLink(
            activity,
            params,
            object : LaunchExternalLinkResponseListener {
                override fun onLaunchExternalLinkResponse(billingResult: BillingResult) {
                    // Guards against emitting to a subscriber that unsubscribed while the dialog
                    // was showing.
                    if (subscriber.isUnsubscribed) return
                    val code = billingResult.responseCode
                    if (code == BillingClient.BillingResponseCode.OK) {
                        LogUtils.d("$TAG: External link dialog completed, user proceeded")
                        subscriber.onNext(true)
                        subscriber.onCompleted()
                    } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
                        LogUtils.d("$TAG: External link dialog: user canceled")
                        subscriber.onError(ExternalOfferUserCanceledException())
                    } else {
                        LogUtils.d(
                            "$TAG: External link launch failed: $code - " +
                                billingResult.debugMessage
                        )
                        // All other codes pass through unchanged. For example,
                        // FEATURE_NOT_SUPPORTED yields shouldFallbackToGpb true, and
                        // SERVICE_DISCONNECTED yields isServiceDisconnected true.
                        subscriber.onError(
                            BillingProgramException(
                                "Launch failed: $code - " +
                                    "${billingResult.debugMessage}",
                                code
                            )
                        )
                    }
                }
            }
        )
    }
}
