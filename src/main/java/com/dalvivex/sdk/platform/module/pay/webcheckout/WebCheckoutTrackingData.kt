package com.dalvivex.sdk.platform.module.pay.webcheckout

/** What the checkout page's traces carry about its purchase. */
data class WebCheckoutTrackingData(
    val orderNum: String,
    val goodsId: String,
    val currency: String,
    val amount: Int,
    val ifOutBuy: Boolean,
    val payLifecycleId: String
)
