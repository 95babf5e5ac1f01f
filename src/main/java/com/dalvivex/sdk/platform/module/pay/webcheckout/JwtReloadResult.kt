package com.dalvivex.sdk.platform.module.pay.webcheckout

/** A new order made for the checkout page: whether it carries a token, the token and its number. */
data class JwtReloadResult(val isSuccess: Boolean, val jwt: String?, val orderNo: String?)
