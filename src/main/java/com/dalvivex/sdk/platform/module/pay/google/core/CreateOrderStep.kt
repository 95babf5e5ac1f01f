package com.dalvivex.sdk.platform.module.pay.google.core

/** The create-order step of a purchase, as the age-gate processor ends it. */
fun interface CreateOrderStep {

    /** The order could not be created: the purchase's flow fails with [t]. */
    fun onError(t: Throwable)
}
