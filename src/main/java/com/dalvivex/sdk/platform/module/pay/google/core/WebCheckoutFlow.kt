package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.dalvivex.sdk.platform.entity.ListAppPayPlatReply
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowOutcome
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowState
import rx.Observable

/**
 * The web checkout route. Its flow is written with the external payments (issue 12); until then
 * the route is not offered, and the payment falls back to the standard Google Play purchase.
 */
internal class WebCheckoutFlow(private val host: GooglePayClient) {

    fun execute(activity: Activity, payModel: PayModel, state: PayFlowState, reply: ListAppPayPlatReply): Observable<PayFlowOutcome> =
        Observable.error(ExternalPaymentsException("web checkout is not offered", BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED))
}
