/*
 * Reports the BillingClient from a proactive rebuild tagged GPB. It reads isReady plus the agent's
 * targetProgram and readyProgram, and sends them to LogUtils and agent.h5Log. It neither emits
 * anything nor mutates the agent, so it only serves for diagnostics.
 */
package com.dalvivex.sdk.platform.module.pay.google

import com.android.billingclient.api.BillingClient
import com.landaRen.support.utils.LogUtils
import com.landaren.hotfix.runtime.patch.RuntimeDirector

internal class EagerRebuildGpbCallback(
    private val agent: GoogleIABAgent,
) : (BillingClient) -> Unit {
    override fun invoke(client: BillingClient) {
        // Let a hotfix patch take over this call
        val director = runtimeDirector
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, client)
            return
        }
        // isReady and both program fields are read again for each message, at the moment the
        // callback runs.
        LogUtils.d(
            "GoogleIABAgent: Proactive rebuild (GPB) callback isReady=${client.isReady}, " +
                "targetProgram=${agent.targetProgram}, readyProgram=${agent.readyProgram}",
        )
        agent.h5Log(
            "Proactive BillingClient rebuild (GPB) callback isReady=${client.isReady}, " +
                "targetProgram=${agent.targetProgram}, readyProgram=${agent.readyProgram}",
        )
    }

    companion object {
        var runtimeDirector: RuntimeDirector? = null
    }
}
