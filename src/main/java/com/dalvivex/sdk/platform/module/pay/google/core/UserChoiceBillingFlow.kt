package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowOutcome
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowState
import rx.Observable

/**
 * The user choice billing route. Its flow is written with the external payments (issue 12); until
 * then the route is not offered, and the payment falls back to the standard Google Play purchase.
 */
internal class UserChoiceBillingFlow(private val host: GooglePayClient) {

    fun execute(activity: Activity, payModel: PayModel, agent: GoogleIABAgent, state: PayFlowState): Observable<PayFlowOutcome> =
        Observable.error(ExternalPaymentsException("user choice billing is not offered", BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED))
}
