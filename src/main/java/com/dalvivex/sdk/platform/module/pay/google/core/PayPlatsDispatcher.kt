/*
 * Takes the combined result of the pay-platform step, keeps only the reply and stores it in the
 * shared PayFlowState. It then hands off to GooglePayClient.dispatchOnPayPlats with the host
 * activity, pay model, agent and billing flow bound at construction. The country and SKU parts of
 * the Triple are not used here.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.entity.ListAppPayPlatReply
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowOutcome
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowState
import rx.Observable

/**
 * Step 4 dispatch: response → payPlats.
 *
 * Stores the listAppPayPlat reply into [flowState],
 * then delegates to [GooglePayClient.dispatchOnPayPlats] for payPlats dispatch.
 */
class PayPlatsDispatcher(
    private val flowState: PayFlowState,
    private val client: GooglePayClient,
    private val hostActivity: Activity,
    private val payModel: PayModel,
    private val payAgent: GoogleIABAgent,
    private val gpbFlow: GooglePlayBillingFlow,
) : (Triple<String, ProductDetailCompat, ListAppPayPlatReply>) -> Observable<out PayFlowOutcome> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(triple: Triple<String, ProductDetailCompat, ListAppPayPlatReply>): Observable<out PayFlowOutcome> {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            return director.invocationDispatch(0, this, triple) as Observable<out PayFlowOutcome>
        }
        val reply = triple.third
        // The reply is written before dispatch, so flowState already holds it when
        // dispatchOnPayPlats receives that same object. This also overwrites any earlier reply.
        flowState.listAppPayPlatReply = reply
        return client.dispatchOnPayPlats(hostActivity, payModel, payAgent, flowState, gpbFlow, reply)
    }

    companion object {
        // Hotfix hook, set by name at runtime
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
