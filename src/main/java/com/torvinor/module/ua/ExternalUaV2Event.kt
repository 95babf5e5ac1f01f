package com.torvinor.module.ua

import com.landaren.combo.tracer.ComboTracker

/**
 * The tracking event of the compliance launch agreement: stage 0 request, 1 reply, 2 failure.
 */
class ExternalUaV2Event(val stage: Int) : ComboTracker.Event {
    override val name: String get() = "external_ua_v2"

    override fun fields(): Map<String, Any> = mapOf("stage" to stage)
}
