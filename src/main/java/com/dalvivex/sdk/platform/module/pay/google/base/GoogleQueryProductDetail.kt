/*
 * Queries the store for one product and publishes the id-to-details map, or an error, on a
 * PublishSubject that subscribers must join before the answer arrives. A failed answer calls
 * queryProductDetails again with the same client, so attempts counts every try, the first
 * included.
 */
package com.dalvivex.sdk.platform.module.pay.google.base

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.dalvivex.sdk.platform.common.OSException
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import com.landaRen.support.utils.LogUtils
import com.landaren.combo.config.ConfigCenter
import com.torvinor.support.constants.ComboConfigKeys
import rx.Observable
import rx.subjects.PublishSubject

/**
 * Asks the store for one product (type "2" a subscription, otherwise a one-time product). The
 * answer, product id to details, goes to the subscribers of [getSkuWithSkuDetails]; a failed
 * query is asked again up to `google_product_info_retry_count` times before it ends in an error.
 */
class GoogleQueryProductDetail(private val productId: String?, private val productType: String?) {

    private val details = PublishSubject.create<Map<String, ProductDetailCompat>>()
    private var attempts = 0

    fun getSkuWithSkuDetails(): Observable<Map<String, ProductDetailCompat>> = details

    fun queryProductDetails(billingClient: BillingClient) {
        // Any type other than "2", null included, is queried as a one-time product.
        val type = if (productType == "2") BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
        val params = QueryProductDetailsParams.newBuilder().setProductList(
            listOf(QueryProductDetailsParams.Product.newBuilder().setProductId(productId ?: "").setProductType(type).build())
        ).build()
        attempts++
        billingClient.queryProductDetailsAsync(params) { billingResult, result ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                // An OK answer with no products emits an empty map and completes; it is not
                // treated as an error here.
                details.onNext(result.productDetailsList.associate { it.productId to ProductDetailCompat(it) })
                details.onCompleted()
            } else if (attempts <= retryCount() && billingClient.isReady) {
                // Example: with a retry count of 2, tries 1 and 2 fail and are asked again, and a
                // failure on try 3 ends in the error, so at most three queries go out; a client
                // that is no longer ready stops the retries at once.
                LogUtils.w("queryProductDetails failed (${billingResult.responseCode}), asking again")
                queryProductDetails(billingClient)
            } else {
                details.onError(
                    OSException(
                        billingResult.responseCode,
                        "Querying product details failed | " + billingResult.debugMessage
                    )
                )
            }
        }
    }

    /**
     * A missing or non-numeric config value gives 0, so the first failure ends in the error.
     */
    private fun retryCount(): Int =
        (ConfigCenter.prodConfig().config[ComboConfigKeys.GET_GOOGLE_PRODUCT_INFO_RETRY_COUNT] as? Number)?.toInt() ?: 0
}
