package com.dalvivex.sdk.platform.module.pay.webcheckout

/** The order created again for the checkout page: its new JWT and order number. */
data class JwtReloadResult(
    val isSuccess: Boolean,
    val jwt: String,
    val orderNo: String
)
