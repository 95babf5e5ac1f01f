package com.dalvivex.sdk.platform.module.pay.google.compat

import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.ProductDetails

/** A store product as the pay flows read it: price, currency and texts, and its billing params. */
class ProductDetailCompat(val productDetails: ProductDetails) {

    val productId: String get() = productDetails.productId
    val priceCurrencyCode: String? get() = productDetails.oneTimePurchaseOfferDetails?.priceCurrencyCode
    val priceAmountMicros: Long get() = productDetails.oneTimePurchaseOfferDetails?.priceAmountMicros ?: 0L
    val price: String? get() = productDetails.oneTimePurchaseOfferDetails?.formattedPrice
    val title: String get() = productDetails.title
    val description: String get() = productDetails.description

    /** The billing flow params for buying this product. */
    fun setupFlowParamsBuilder(): BillingFlowParams.Builder =
        BillingFlowParams.newBuilder().setProductDetailsParamsList(
            listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build())
        )

    override fun toString(): String =
        "ProductDetailCompat{productId=$productId, price=$price, currency=$priceCurrencyCode, title=$title}"
}
