/*
 * Turns a purchases-updated callback into an RxJava 1 result: the received Purchase list, empty or
 * not, is logged by size, wrapped as a GooglePlay DeveloperBillingResult and followed by
 * onCompleted.
 */
package com.dalvivex.sdk.platform.module.pay.google

import com.android.billingclient.api.Purchase
import com.landaRen.support.utils.LogUtils
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import rx.Subscriber

internal class DeveloperOptionPurchasesCallback(
    private val subscriber: Subscriber<in GoogleIABAgent.DeveloperBillingResult>,
) : (List<Purchase>) -> Unit {
    override fun invoke(purchases: List<Purchase>) {
        // Let a hotfix patch take over this call
        val director = runtimeDirector
        // Index 0 selects this method; a redirect returns before logging, so this body sends
        // nothing to the subscriber.
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, purchases)
            return
        }
        LogUtils.d(
            "[ExternalPayments] PurchasesUpdated callback received purchases=${purchases.size}",
        )
        if (!subscriber.isUnsubscribed) {
            subscriber.onNext(GoogleIABAgent.DeveloperBillingResult.GooglePlay(purchases))
            subscriber.onCompleted()
        }
    }

    companion object {
        /**
         * Shared by every instance of the class.
         */
        var runtimeDirector: RuntimeDirector? = null
    }
}
