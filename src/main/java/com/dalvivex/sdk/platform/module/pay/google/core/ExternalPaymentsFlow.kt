package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowOutcome
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowState
import rx.Observable

/**
 * The external payments route. Its flow is written with the external payments (issue 12); until
 * then the route is not offered, and the payment falls back to the standard Google Play purchase.
 */
internal class ExternalPaymentsFlow(private val host: GooglePayClient) {

    fun execute(activity: Activity, payModel: PayModel, agent: GoogleIABAgent, state: PayFlowState): Observable<PayFlowOutcome> =
        Observable.error(ExternalPaymentsException("external payments are not offered", BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED))

    companion object {
        /** The store refused the program in a way the standard purchase can stand in for. */
        fun shouldFallbackToGpb(exception: ExternalPaymentsException): Boolean =
            BillingProgramManager.shouldFallbackToGpb(exception)

        fun isServiceDisconnected(exception: ExternalPaymentsException): Boolean =
            BillingProgramManager.isServiceDisconnected(exception)
    }
}
