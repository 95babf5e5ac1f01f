/*
 * Gates an RxJava 1 stream on the BillingClient being connected. A CONNECTED client is emitted and
 * the stream completed. Any other connection state ends the stream with a BillingProgramException
 * that names the state and carries -1.
 */
package com.dalvivex.sdk.platform.module.pay.google

import com.android.billingclient.api.BillingClient
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.module.pay.google.core.BillingProgramException
import rx.Subscriber

internal class EnsureConnectedCallback(
    private val subscriber: Subscriber<in BillingClient>,
) : (BillingClient) -> Unit {
    override fun invoke(client: BillingClient) {
        // Let a hotfix patch take over this call
        val director = runtimeDirector
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, client)
            return
        }
        // Returning before the state check means an unsubscribed caller gets neither the client
        // nor an error.
        if (subscriber.isUnsubscribed) return
        if (client.connectionState == BillingClient.ConnectionState.CONNECTED) {
            subscriber.onNext(client)
            subscriber.onCompleted()
        } else {
            // CONNECTING, DISCONNECTED and CLOSED all land here, so a client that is still
            // connecting is treated as a failure, not waited on.
            subscriber.onError(
                BillingProgramException("BillingClient not connected (state=${client.connectionState})", -1)
            )
        }
    }

    companion object {
        var runtimeDirector: RuntimeDirector? = null
    }
}
