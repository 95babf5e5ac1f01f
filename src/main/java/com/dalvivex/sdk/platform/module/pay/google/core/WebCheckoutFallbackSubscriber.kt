package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.http.NoContextSubscriber
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowOutcome

/**
 * Subscriber for the Web Checkout session's fallback to Google Play Billing.
 *
 * On success finishes the host activity and reports the order number;
 * on error hands the failure to [GooglePayClient]. The session is released either way.
 */
internal class WebCheckoutFallbackSubscriber(
    private val hostActivity: Activity,
    private val client: GooglePayClient,
    private val session: GooglePayClient.WebCheckoutPaySession,
) : NoContextSubscriber<PayFlowOutcome>() {

    override fun call(outcome: PayFlowOutcome) {
        val director = m__m
        // A redirect replaces the whole body, so the finish, onSuccess and release then all come
        // from the hook.
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, outcome)
            return
        }
        hostActivity.finish()
        // Any other PayFlowOutcome type throws ClassCastException here after the activity is
        // already finished, skipping onSuccess and release.
        val finished = outcome as PayFlowOutcome.GooglePlayBillingFinished
        client.onSuccess(finished.orderNo)
        session.release()
    }

    override fun handleOnError(throwable: Throwable) {
        val director = m__m
        if (director != null && director.isRedirect(1)) {
            director.invocationDispatch(1, this, throwable)
            return
        }
        client.handlePayFlowError(hostActivity, throwable)
        // Released only after the error is handed to the client.
        session.release()
    }

    companion object {
        // Hotfix hook, set by name at runtime
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
