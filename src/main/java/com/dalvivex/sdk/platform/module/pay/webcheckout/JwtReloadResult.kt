package com.dalvivex.sdk.platform.module.pay.webcheckout

/** The order created again for the checkout page: its new JWT and order number ("" when absent). */
class JwtReloadResult(val isSuccess: Boolean, jwt: String?, orderNo: String?) {
    val jwt: String = jwt ?: ""
    val orderNo: String = orderNo ?: ""
}
