/*
 * Pairs the age-gate payload and type read from response headers.
 */
package com.dalvivex.sdk.platform.module.pay.agegate

data class PaymentAgeGateWebContext(
    val payload: String,
    val ageGateType: String
)
