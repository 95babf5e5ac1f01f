package com.dalvivex.sdk.platform.module.other.passport

import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

internal class PaymentAgeGateWebTokenInvalidTask(
    private val callback: (VerifyWebManager.LoadWebAction) -> Unit,
) : () -> Unit {
    companion object {
        // auto add runtime director. Edit begin
        // *** DO NOT EDIT THIS CODE ***
        @JvmField
        var m__m: RuntimeDirector? = null
        // auto add runtime director. Edit end
    }

    override fun invoke() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY)
            return
        }
        callback.invoke(VerifyWebManager.LoadWebAction.TokenInvalid)
    }
}
