/*
 * Turns a one-shot DeveloperProvidedBillingDetails callback into an RxJava 1 result: each call
 * logs the link URI and product count, then emits a DeveloperBilling result and completes the
 * subscriber, unless it has already unsubscribed.
 */
package com.dalvivex.sdk.platform.module.pay.google

import com.android.billingclient.api.DeveloperProvidedBillingDetails
import com.landaRen.support.utils.LogUtils
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import rx.Subscriber

internal class DeveloperOptionBillingDetailsCallback(
    private val subscriber: Subscriber<in GoogleIABAgent.DeveloperBillingResult>,
) : (DeveloperProvidedBillingDetails) -> Unit {
    override fun invoke(details: DeveloperProvidedBillingDetails) {
        // Let a hotfix patch take over this call
        val director = runtimeDirector
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, details)
            return
        }
        LogUtils.d(
            "[ExternalPayments] DeveloperBilling callback received linkUri=${details.linkUri}, products=${details.products.size}",
        )
        // This check means a subscriber that left before the billing callback fired gets no onNext
        // or onCompleted, and the details are only logged.
        if (!subscriber.isUnsubscribed) {
            subscriber.onNext(GoogleIABAgent.DeveloperBillingResult.DeveloperBilling(details))
            subscriber.onCompleted()
        }
    }

    companion object {
        /**
         * Shared by every instance; while it is null, each call runs the plain body.
         */
        var runtimeDirector: RuntimeDirector? = null
    }
}
