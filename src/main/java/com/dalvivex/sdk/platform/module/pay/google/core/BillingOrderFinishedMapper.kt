/*
 * Wraps an order number in PayFlowOutcome.GooglePlayBillingFinished as a stateless singleton
 * function. When the hotfix director's redirect 0 is active, its result is cast to PayFlowOutcome
 * and returned instead.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.module.pay.google.core.util.PayFlowOutcome

/**
 * Terminal mapper: orderNo → [PayFlowOutcome.GooglePlayBillingFinished].
 */
object BillingOrderFinishedMapper : (String) -> PayFlowOutcome {

    override fun invoke(orderNo: String): PayFlowOutcome {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            return director.invocationDispatch(0, this, orderNo) as PayFlowOutcome
        }
        return PayFlowOutcome.GooglePlayBillingFinished(orderNo)
    }

    // Hotfix hook, set by name at runtime
    @JvmField
    var m__m: RuntimeDirector? = null
}
