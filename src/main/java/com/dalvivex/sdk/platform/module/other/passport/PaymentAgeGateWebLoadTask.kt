package com.dalvivex.sdk.platform.module.other.passport

import com.landaRen.support.utils.LogUtils
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.module.web.WebManager

internal class PaymentAgeGateWebLoadTask(
    private val isActive: () -> Boolean,
    private val url: String,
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
        if (!isActive()) {
            LogUtils.d("skip stale payment age gate web request")
            return
        }
        runCatching {
            WebManager.getInstance().loadPaymentAgeGate(url)
            callback.invoke(VerifyWebManager.LoadWebAction.LoadSuccess)
        }.onFailure {
            LogUtils.e("open payment age gate web failed", it)
            callback.invoke(VerifyWebManager.LoadWebAction.LoadFailed)
        }
    }
}
