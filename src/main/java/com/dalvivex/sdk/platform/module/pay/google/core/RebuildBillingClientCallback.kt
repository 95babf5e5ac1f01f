/*
 * Receives a rebuilt BillingClient and logs its connection state. It reports success or failure to
 * the pay client's dataReportClient depending on isReady, then emits the client to the subscriber
 * and completes it. A non-ready client is still emitted rather than signalled as an error, so
 * downstream code has to check isReady itself.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import com.android.billingclient.api.BillingClient
import com.torvinor.framework.utils.ComboLog
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import rx.Subscriber

/**
 * BillingClient 重建为标准 GPB 后的回调：上报重建结果并通知订阅者。
 */
class RebuildBillingClientCallback(
    private val subscriber: Subscriber<in BillingClient>,
    private val googlePayClient: GooglePayClient,
) : (BillingClient) -> Unit {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    override fun invoke(client: BillingClient) {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, client)
        } else {
            // A subscriber that has already unsubscribed gets nothing: no log, no report and no
            // onNext.
            if (subscriber.isUnsubscribed) return
            ComboLog.d(
                "[ExternalPayFlow] BillingClient REBUILD CALLBACK → STANDARD_GPB state=" +
                    "${client.connectionState}, isReady=${client.isReady}"
            )
            if (client.isReady) {
                googlePayClient.dataReportClient.reportSuccess(
                    "BillingClientRebuild",
                    "BillingClient rebuilt to standard GPB"
                )
            } else {
                googlePayClient.dataReportClient.reportFailure(
                    "BillingClientRebuild",
                    BillingProgramException(
                        "BillingClient rebuild callback received non-ready client " +
                            "(state=${client.connectionState})"
                    ),
                    "BillingClient rebuild to standard GPB did not reach ready state: "
                )
            }
            // onNext must come before onCompleted, because under the Rx contract a completed
            // subscriber takes no more items.
            subscriber.onNext(client)
            subscriber.onCompleted()
        }
    }
}
