/*
 * Cancels a payment by finishing the activity and then calling GooglePayClient.onCancel with the
 * stored message.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

class PayResultCancelAction(
    private val activity: Activity,
    private val client: GooglePayClient,
    private val msg: String,
) : () -> Unit {

    /**
     * Delegates so that calls through the function type and direct calls both pass the redirect
     * check in cancelAndFinish.
     */
    override fun invoke() {
        cancelAndFinish()
    }

    fun cancelAndFinish() {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, *ArrayHelper.EMPTY)
            return
        }
        activity.finish()
        client.onCancel(msg)
    }

    companion object {
        // Hotfix hook, set by name at runtime
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
