package com.dalvivex.sdk.platform.module.pay.webcheckout

import java.util.concurrent.ConcurrentHashMap

/**
 * The live web checkout sessions by id, so the checkout screen, started by an Intent, finds the
 * payment that opened it.
 */
object WebCheckoutSessionRegistry {

    private val sessions = ConcurrentHashMap<String, WebCheckoutSession>()

    fun register(sessionId: String, session: WebCheckoutSession) {
        sessions[sessionId] = session
    }

    fun get(sessionId: String): WebCheckoutSession? = sessions[sessionId]

    fun remove(sessionId: String): WebCheckoutSession? = sessions.remove(sessionId)
}
