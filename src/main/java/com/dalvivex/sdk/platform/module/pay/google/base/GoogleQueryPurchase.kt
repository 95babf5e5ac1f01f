/*
 * Sends one INAPP purchase query and publishes its outcome once on a PublishSubject, so
 * getPurchases must be subscribed before the callback of queryPurchases fires.
 */
package com.dalvivex.sdk.platform.module.pay.google.base

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import com.dalvivex.sdk.platform.common.OSException
import rx.Observable
import rx.subjects.PublishSubject

/** Asks the store for the one-time purchases the user holds and has not consumed (offline orders). */
class GoogleQueryPurchase {

    private val purchases = PublishSubject.create<List<Purchase>>()

    fun getPurchases(): Observable<List<Purchase>> = purchases

    fun queryPurchases(billingClient: BillingClient) {
        billingClient.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build()
        ) { billingResult, list ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // Purchases in any other state, such as pending ones, are left out, so an OK
                // answer may emit an empty list.
                purchases.onNext(list.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED })
                purchases.onCompleted()
            } else {
                // The billing response code stays on the OSException.
                purchases.onError(OSException(billingResult.responseCode, "Querying purchases failed | " + billingResult.debugMessage))
            }
        }
    }
}
