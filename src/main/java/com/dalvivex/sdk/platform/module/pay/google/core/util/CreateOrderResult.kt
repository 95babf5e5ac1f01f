package com.dalvivex.sdk.platform.module.pay.google.core.util

import com.dalvivex.sdk.platform.entity.CreateOrderEntity
import com.dalvivex.sdk.platform.entity.GoogleOrder
import com.dalvivex.sdk.platform.module.pay.webcheckout.JwtReloadResult

/** An order created on the pay server: the pending Google order made of it, and the server's answer. */
class CreateOrderResult(val googleOrder: GoogleOrder, val entity: CreateOrderEntity) {

    /** The order as the checkout page takes it again: its token and number. */
    val jwtReloadResult: JwtReloadResult
        get() = JwtReloadResult(!entity.jwt.isNullOrEmpty(), entity.jwt, entity.orderNo)
}
