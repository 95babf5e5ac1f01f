/*
 * Handles a failed pay-platform request by logging it and reporting it under the ListAppPayPlat
 * tag with the original throwable. It then returns an error Observable carrying a
 * ListAppPayPlatFailedException built from that throwable, so the chain ends with that type
 * instead of the raw error.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import com.torvinor.framework.utils.ComboLog
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.entity.ListAppPayPlatReply
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.google.core.util.ListAppPayPlatFailedException
import rx.Observable

/**
 * Step 3 error handler for listAppPayPlat.
 *
 * Reports the failure and maps it to [ListAppPayPlatFailedException].
 */
class ListAppPayPlatErrorMapper(
    private val client: GooglePayClient,
) : (Throwable) -> Observable<out Triple<String, ProductDetailCompat, ListAppPayPlatReply>> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(e: Throwable): Observable<out Triple<String, ProductDetailCompat, ListAppPayPlatReply>> {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            return director.invocationDispatch(0, this, e) as Observable<out Triple<String, ProductDetailCompat, ListAppPayPlatReply>>
        }
        ComboLog.d("[ExternalPayFlow] Step 3 FAILED: listAppPayPlat error: ${e.message}")
        // Reporting uses the original error before wrapping, so the report sees the underlying
        // throwable.
        client.dataReportClient.reportFailure("ListAppPayPlat", e, "listAppPayPlat failed: ")
        return Observable.error(ListAppPayPlatFailedException(e))
    }

    companion object {
        // Hotfix hook, set by name at runtime
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
