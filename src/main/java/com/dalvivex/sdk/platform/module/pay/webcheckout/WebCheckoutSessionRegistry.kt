package com.dalvivex.sdk.platform.module.pay.webcheckout

import java.util.concurrent.ConcurrentHashMap

/** The checkout sessions open in this process, by id, so the checkout screen finds its purchase. */
object WebCheckoutSessionRegistry {

    private val sessions = ConcurrentHashMap<String, WebCheckoutSession>()

    @JvmStatic
    fun get(id: String): WebCheckoutSession? = sessions[id]

    @JvmStatic
    fun remove(id: String) {
        sessions.remove(id)
    }
}
