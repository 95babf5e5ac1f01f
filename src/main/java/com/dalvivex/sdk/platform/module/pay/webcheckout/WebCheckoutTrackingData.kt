package com.dalvivex.sdk.platform.module.pay.webcheckout

/** What the checkout screen reports with its tracking events. */
data class WebCheckoutTrackingData(
    val extOrderNum: String,
    val goodsId: String,
    val currency: String,
    val amount: Int,
    val ifOutBuy: Boolean,
    val payLifecycleId: String
)
