package com.dalvivex.sdk.platform.module.pay.google.core

import com.android.billingclient.api.BillingClient
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowOutcome
import rx.Observable

/**
 * Error propagator for GPB pipeline failures.
 *
 * Emits the captured [throwable] as [Observable.error], ignoring the billing client.
 */
class BillingErrorPropagator(
    private val throwable: Throwable,
) : (BillingClient) -> Observable<out PayFlowOutcome> {

    /**
     * Ignores the client; every call and every subscriber gets the same throwable instance
     * captured at construction, not a new error.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(client: BillingClient): Observable<out PayFlowOutcome> {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            return director.invocationDispatch(0, this, client) as Observable<out PayFlowOutcome>
        }
        return Observable.error(throwable)
    }

    companion object {
        // Hotfix hook, set by name at runtime
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
