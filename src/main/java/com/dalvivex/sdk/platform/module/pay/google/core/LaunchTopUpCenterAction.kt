package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

/**
 * 已拉起充值中心：取消本次支付并关闭 Activity。
 */
class LaunchTopUpCenterAction(
    private val googlePayClient: GooglePayClient,
    private val activity: Activity
) : () -> Unit {

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    override fun invoke() {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, *ArrayHelper.EMPTY)
        } else {
            // 订单待确认，充值中心已拉起
            // Unlike the other callbacks, this one passes false as a second argument to onCancel.
            // It also cancels before finishing the activity.
            googlePayClient.onCancel("launched top-up center, pending payment", false)
            activity.finish()
        }
    }
}
