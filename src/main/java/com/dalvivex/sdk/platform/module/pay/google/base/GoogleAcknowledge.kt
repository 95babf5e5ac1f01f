/*
 * Sends one consume or acknowledge call, chosen by the consume flag, and turns its billing
 * callback into a single true or an error on a subject. The subject is a PublishSubject, so only
 * subscribers present when answer runs see the outcome.
 */
package com.dalvivex.sdk.platform.module.pay.google.base

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ConsumeParams
import com.dalvivex.sdk.platform.common.OSException
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Ends a verified purchase at the store: a consumable one is consumed (so it can be bought again),
 * another one acknowledged. The store's answer goes to [getResult].
 */
class GoogleAcknowledge(private val purchaseToken: String, private val consume: Boolean) {

    private val result = PublishSubject.create<Boolean>()

    fun getResult(): Observable<Boolean> = result

    fun ackConsume(billingClient: BillingClient) {
        if (consume) {
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()) { billingResult, _ ->
                answer(billingResult.responseCode, "Consuming failed | " + billingResult.debugMessage)
            }
        } else {
            billingClient.acknowledgePurchase(
                AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
            ) { billingResult ->
                answer(billingResult.responseCode, "Acknowledging failed | " + billingResult.debugMessage)
            }
        }
    }

    /**
     * An OK code emits true and completes; any other code ends the subject with an OSException
     * that keeps the billing response code, so callers can read the store's reason.
     */
    private fun answer(code: Int, failure: String) {
        if (code == BillingClient.BillingResponseCode.OK) {
            result.onNext(true)
            result.onCompleted()
        } else {
            result.onError(OSException(code, failure))
        }
    }
}
