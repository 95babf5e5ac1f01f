/*
 * Runs a payment screen that, on its first resume, reads an AbstractPayClient from the launch
 * intent's "pay" extra, keeps it and passes it to the presenter. A missing or wrong-typed extra
 * finishes the host activity instead. Each method first asks the static RuntimeDirector whether
 * its slot (0 to 3) is redirected and, if so, hands the whole call over and returns. On destroy it
 * cancels any pending direct age-gate flow and terminates the kept client.
 */
package com.dalvivex.sdk.platform.module.pay

import android.content.Intent
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.SdkActivity
import com.dalvivex.sdk.platform.common.mvp.BaseMvpActivity
import com.dalvivex.sdk.platform.module.pay.action.AbstractPayClient
import com.dalvivex.sdk.platform.module.pay.agegate.PaymentAgeValidator

class PayActivity(sdkActivity: SdkActivity, intent: Intent) :
    BaseMvpActivity<PayPresenter>(sdkActivity, intent) {
    @JvmField
    var pendingIntent: Intent? = intent
    @JvmField
    var payClient: AbstractPayClient? = null

    override fun onResume() {
        // When slot 0 is redirected, the dispatched call replaces the entire resume, including the
        // super call, and nothing below runs.
        m__m?.let {
            if (it.isRedirect(0)) {
                it.invocationDispatch(0, this, *ArrayHelper.EMPTY)
                return
            }
        }
        super.onResume()
        pendingIntent?.let { intent ->
            val pay = intent.getSerializableExtra("pay")
            if (pay is AbstractPayClient) {
                // Kept so that onDestroy can terminate this client.
                payClient = pay
                pay(pay)
            } else {
                sdkActivity.finish()
            }
            // Cleared after the first resume whatever the extra held, so later resumes neither
            // start another payment nor finish the activity again.
            pendingIntent = null
        }
    }

    private fun pay(payment: AbstractPayClient) {
        m__m?.let {
            if (it.isRedirect(1)) {
                it.invocationDispatch(1, this, payment)
                return
            }
        }
        mPresenter.pay(payment)
    }

    override val presenter: PayPresenter
        get() {
            val director = m__m
            if (director != null && director.isRedirect(2)) {
                return director.invocationDispatch(2, this, *ArrayHelper.EMPTY) as PayPresenter
            }
            return PayPresenter(this)
        }

    override fun onDestroy() {
        m__m?.let {
            if (it.isRedirect(3)) {
                it.invocationDispatch(3, this, *ArrayHelper.EMPTY)
                return
            }
        }
        super.onDestroy()
        // age gate: cancel any direct flow that's still pending.
        PaymentAgeValidator.cancelDirectAgeGateFlow()
        payClient?.terminate()
    }

    companion object {
        // Hotfix runtime hook; set by the patch runtime under this name.
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
