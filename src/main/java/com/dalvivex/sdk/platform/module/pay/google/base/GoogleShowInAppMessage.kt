/*
 * Asks the billing client to show transactional in-app messages over the given activity.
 */
package com.dalvivex.sdk.platform.module.pay.google.base

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.InAppMessageParams
import com.landaRen.support.utils.LogUtils

/** Lets the store show its transactional messages (such as a declined payment) over [Activity]. */
class GoogleShowInAppMessage {

    fun showInAppMessages(activity: Activity, billingClient: BillingClient) {
        val params = InAppMessageParams.newBuilder()
            .addInAppMessageCategoryToShow(InAppMessageParams.InAppMessageCategoryId.TRANSACTIONAL)
            .build()
        // The outcome is only logged; the caller gets nothing back and cannot tell whether a
        // message was shown.
        billingClient.showInAppMessages(activity, params) { result ->
            LogUtils.d("showInAppMessages: responseCode=${result.responseCode}")
        }
    }
}
