package com.dalvivex.sdk.platform.common.utils

import com.android.billingclient.api.Purchase
import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat

object GoogleOrderUtils {

    /** The pending order of a created order. */
    @JvmStatic
    fun input(entity: CreateOrderEntity): GoogleOrder = GoogleOrder().apply {
        orderNo = entity.orderNo
        productId = entity.productId
        productType = entity.productType
        currency = entity.currency
    }

    /** The store's part of an order, from its purchase. */
    @JvmStatic
    fun input(purchase: Purchase): GoogleOrder = GoogleOrder().apply {
        productId = purchase.products.firstOrNull()
        googleOrderNo = purchase.orderId
        purchaseToken = purchase.purchaseToken
        purchaseData = purchase.originalJson
        signature = purchase.signature
    }

    /** Copies the store's part into the pending order. */
    @JvmStatic
    fun acquireGoogleApart(order: GoogleOrder, apart: GoogleOrder) {
        order.googleOrderNo = apart.googleOrderNo
        order.purchaseToken = apart.purchaseToken
        order.purchaseData = apart.purchaseData
        order.signature = apart.signature
    }

    /** The store price in the currency's hundredths, as the pay server takes amounts. */
    @JvmStatic
    fun getRealAmount(details: ProductDetailCompat): Number = details.priceAmountMicros / 10_000
}
