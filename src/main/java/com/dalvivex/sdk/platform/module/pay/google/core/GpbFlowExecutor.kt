/*
 * Adapts GooglePlayBillingFlow.execute to a function of BillingClient so it can sit in a chain
 * that supplies a client. The activity, pay model, agent and flow state are bound at construction,
 * and the client argument is ignored.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.module.pay.PayModel
import com.dalvivex.sdk.platform.module.pay.google.GoogleIABAgent
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowState
import rx.Observable

/**
 * GPB payment via [GooglePlayBillingFlow].
 *
 * Runs [GooglePlayBillingFlow.execute]; the billing client argument is not used.
 */
class GpbFlowExecutor(
    private val gpbFlow: GooglePlayBillingFlow,
    private val activity: Activity,
    private val payModel: PayModel,
    private val payAgent: GoogleIABAgent,
    private val state: PayFlowState,
) : (BillingClient) -> Observable<out String> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(client: BillingClient): Observable<out String> {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            return director.invocationDispatch(0, this, client) as Observable<out String>
        }
        // The Observable from execute is returned as is, with no scheduler or error handling added
        // here.
        return gpbFlow.execute(activity, payModel, payAgent, state)
    }

    companion object {
        // Hotfix hook, set by name at runtime
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
