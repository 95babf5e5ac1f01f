/*
 * Looks up the user's billing country from a BillingClient as a cold RxJava 1 Observable. invoke
 * only wraps queryBillingCountryRaw in Observable.create, so nothing runs until subscription, and
 * each subscription sends its own getBillingConfigAsync request. A client that is not ready fails
 * the stream with OSException; otherwise the async callback emits config?.countryCode, which may
 * be null, and then completes. Redirect indices 0, 2 and 1 cover invoke, the raw query and the
 * async callback.
 */
package com.dalvivex.sdk.platform.module.pay.google

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.GetBillingConfigParams
import com.landaRen.support.utils.LogUtils
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.OSException
import rx.Observable
import rx.Subscriber

internal object QueryBillingCountry : (BillingClient) -> Observable<out String?> {
    override fun invoke(client: BillingClient): Observable<out String?> {
        // Let a hotfix patch take over this call
        val director = runtimeDirector
        if (director != null && director.isRedirect(0)) {
            @Suppress("UNCHECKED_CAST")
            return director.invocationDispatch(0, this, client) as Observable<out String?>
        }
        return Observable.create<String?> { subscriber ->
            queryBillingCountryRaw(client, subscriber)
        }
    }

    private fun queryBillingCountryRaw(
        client: BillingClient,
        subscriber: Subscriber<in String?>,
    ) {
        val director = runtimeDirector
        if (director != null && director.isRedirect(2)) {
            director.invocationDispatch(2, null, client, subscriber)
            return
        }
        // Checked before any request is made, so a client that is not ready never reaches
        // getBillingConfigAsync.
        if (!client.isReady) {
            subscriber.onError(OSException("BillingClient is not ready"))
            return
        }
        LogUtils.d("GoogleIABAgent: Querying BillingClient.getBillingConfigAsync for user country...")
        client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build()) { result, config ->
            val callbackDirector = runtimeDirector
            if (callbackDirector != null && callbackDirector.isRedirect(1)) {
                callbackDirector.invocationDispatch(1, null, subscriber, result, config)
                return@getBillingConfigAsync
            }
            // responseCode is only logged, and the emitted value depends on config alone; a null
            // config therefore yields null followed by onCompleted, not onError.
            val countryCode = config?.countryCode
            LogUtils.d(
                "GoogleIABAgent: BillingConfig response: code=${result.responseCode}, country=$countryCode"
            )
            // If the subscriber has left by the time the async result arrives, the country is
            // logged and then dropped.
            if (!subscriber.isUnsubscribed) {
                subscriber.onNext(countryCode)
                subscriber.onCompleted()
            }
        }
    }

    /**
     * Read afresh by invoke, by the raw query and inside the callback, so setting it affects
     * requests that are already in flight.
     */
    var runtimeDirector: RuntimeDirector? = null
}
