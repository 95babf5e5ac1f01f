/*
 * Bridges the user-choice alternative billing callback into RxJava 1. The UserChoiceDetails is
 * logged by token length and product count, wrapped as an AlternativeBilling
 * UserChoiceBillingResult and emitted, and then the stream is completed.
 */
package com.dalvivex.sdk.platform.module.pay.google

import com.android.billingclient.api.UserChoiceDetails
import com.landaRen.support.utils.LogUtils
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import rx.Subscriber

internal class UserChoiceDetailsCallback(
    private val subscriber: Subscriber<in GoogleIABAgent.UserChoiceBillingResult>,
) : (UserChoiceDetails) -> Unit {
    override fun invoke(details: UserChoiceDetails) {
        // Let a hotfix patch take over this call
        val director = runtimeDirector
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, details)
            return
        }
        // Only the length of the external transaction token is logged, never its value.
        LogUtils.d(
            "[UserChoiceBilling] Alternative billing callback received " +
                "tokenLen=${details.externalTransactionToken.length}, products=${details.products.size}",
        )
        // Skipped for an unsubscribed subscriber, in which case the details go nowhere after
        // logging.
        if (!subscriber.isUnsubscribed) {
            subscriber.onNext(GoogleIABAgent.UserChoiceBillingResult.AlternativeBilling(details))
            subscriber.onCompleted()
        }
    }

    companion object {
        var runtimeDirector: RuntimeDirector? = null
    }
}
