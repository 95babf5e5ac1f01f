package com.dalvivex.sdk.platform.module.pay.google.core.util

import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.entity.ListAppPayPlatReply
import com.dalvivex.sdk.platform.module.pay.google.compat.ProductDetailCompat
import rx.Observable

/** What the flows of one payment share: the product query, its answer, the store country and the order. */
class PayFlowState {
    lateinit var skuDetailsObservable: Observable<ProductDetailCompat>
    var skuDetails: ProductDetailCompat? = null
    var storeCountry: String? = null
    var listAppPayPlatReply: ListAppPayPlatReply? = null
    lateinit var googleOrder: GoogleOrder
}
