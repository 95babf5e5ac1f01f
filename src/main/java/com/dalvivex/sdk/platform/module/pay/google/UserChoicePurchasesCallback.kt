/*
 * Counterpart of UserChoiceDetailsCallback for purchase updates: the Purchase list is logged by
 * size, wrapped as a GooglePlay UserChoiceBillingResult, emitted and completed.
 */
package com.dalvivex.sdk.platform.module.pay.google

import com.android.billingclient.api.Purchase
import com.landaRen.support.utils.LogUtils
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import rx.Subscriber

internal class UserChoicePurchasesCallback(
    private val subscriber: Subscriber<in GoogleIABAgent.UserChoiceBillingResult>,
) : (List<Purchase>) -> Unit {
    override fun invoke(purchases: List<Purchase>) {
        // Let a hotfix patch take over this call
        val director = runtimeDirector
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, purchases)
            return
        }
        LogUtils.d(
            "[UserChoiceBilling] PurchasesUpdated callback received purchases=${purchases.size}",
        )
        // Guarded like the details callback, so a departed subscriber receives nothing.
        if (!subscriber.isUnsubscribed) {
            subscriber.onNext(GoogleIABAgent.UserChoiceBillingResult.GooglePlay(purchases))
            subscriber.onCompleted()
        }
    }

    companion object {
        /**
         * Shared by every instance; while it is null, the body runs directly.
         */
        var runtimeDirector: RuntimeDirector? = null
    }
}
