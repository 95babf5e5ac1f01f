package com.dalvivex.sdk.platform.entity

/**
 * A pending Google Play order: the pay server's order number and product, and, once the store
 * answered, the store's order number, purchase token and the purchase as the store signed it.
 */
class GoogleOrder {
    var orderNo: String? = null
    var productId: String? = null
    var productType: String? = null
    var currency: String? = null
    var googleOrderNo: String? = null
    var purchaseToken: String? = null
    var purchaseData: String? = null
    var signature: String? = null

    override fun toString(): String =
        "GoogleOrder{orderNo=$orderNo, productId=$productId, googleOrderNo=$googleOrderNo}"
}
