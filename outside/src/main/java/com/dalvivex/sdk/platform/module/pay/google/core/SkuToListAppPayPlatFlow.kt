/*
 * Given a store country and SKU details, shows a loading toast, reports the start and asks
 * GooglePayClient for pay platforms matching that country and the SKU's currency. The reply is
 * handled on the main thread and mapped into a Triple. Any failure is rewritten by
 * ListAppPayPlatErrorMapper. A hotfix director in the companion can take over invoke before any of
 * this runs.
 */
package com.dalvivex.sdk.platform.module.pay.google.core

import android.app.Activity
import com.torvinor.framework.utils.ComboLog
import com.landaren.combo.plugin.ui.ReplaceableUIManager
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.dalvivex.sdk.platform.common.utils.OSTools
import com.dalvivex.sdk.platform.entity.ListAppPayPlatReply
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.dalvivex.sdk.platform.module.pay.google.core.util.PaymentFlowConfig
import rx.Observable
import rx.android.schedulers.AndroidSchedulers

/**
 * Step 3: listAppPayPlat request → response.
 *
 * Requests the pay platforms for the SKU's store country and currency and
 * combines the reply with them.
 *
 * Timeout: [PaymentFlowConfig.timeoutSeconds] seconds.
 */
class SkuToListAppPayPlatFlow(
    private val hostActivity: Activity,
    private val client: GooglePayClient,
    private val gameToken: String,
) : (Pair<String, ProductDetailCompat>) -> Observable<out Triple<String, ProductDetailCompat, ListAppPayPlatReply>> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(pair: Pair<String, ProductDetailCompat>): Observable<out Triple<String, ProductDetailCompat, ListAppPayPlatReply>> {
        // Reading the mutable hook into a local val lets the null check smart-cast and keeps one
        // reference for both the check and the dispatch. When redirect 0 is active, the director's
        // result replaces the whole request.
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            return director.invocationDispatch(0, this, pair) as Observable<out Triple<String, ProductDetailCompat, ListAppPayPlatReply>>
        }
        // pair.first is the store country and pair.second is the SKU, whose priceCurrencyCode
        // picks the currency.
        val storeCountry = pair.first
        val skuDetails = pair.second

        ComboLog.d("[ExternalPayFlow] Step 2 OK: SKU currency=${skuDetails.priceCurrencyCode}, price=${skuDetails.price}")

        // Request listAppPayPlat
        ReplaceableUIManager.showToastWithLoading(hostActivity, OSTools.getString("loading"))
        val timeout = PaymentFlowConfig.timeoutSeconds
        client.dataReportClient.reportStarting("ListAppPayPlat", "Requesting listAppPayPlat")

        ComboLog.d("[ExternalPayFlow] Step 3: listAppPayPlat → storeCountry=$storeCountry, storeCurrency=${skuDetails.priceCurrencyCode}, timeout=${timeout}s")
        // doOnError sits before map, so it sees only request and thread-switch errors.
        // onErrorResumeNext also catches anything thrown by the Triple mapper.
        return client
            .listAppPayPlat(
                currency = skuDetails.priceCurrencyCode,
                countryCode = storeCountry,
                gameToken = gameToken,
                timeoutSeconds = timeout,
            )
            .observeOn(AndroidSchedulers.mainThread())
            .doOnNext(ListAppPayPlatSuccessHandler)
            .doOnError(ListAppPayPlatErrorHandler)
            .map(ListAppPayPlatTripleMapper(client, storeCountry, skuDetails))
            .onErrorResumeNext(ListAppPayPlatErrorMapper(client))
    }

    companion object {
        // Hotfix hook, set by name at runtime
        @JvmField
        var m__m: RuntimeDirector? = null
    }
}
