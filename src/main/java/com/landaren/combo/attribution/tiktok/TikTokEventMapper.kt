/*
 * Turns a custom event name and string parameters into a TikTok TTBaseEvent, unless m__m takes the
 * call.
 */
package com.landaren.combo.attribution.tiktok

import com.landaren.hotfix.runtime.patch.RuntimeDirector
import com.tiktok.appevents.base.TTBaseEvent

object TikTokEventMapper {
    @JvmField
    var m__m: RuntimeDirector? = null

    fun custom(eventName: String, params: Map<String, String>): TTBaseEvent {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            return director.invocationDispatch(0, this, eventName, params) as TTBaseEvent
        } else {
            val builder = TTBaseEvent.newBuilder(eventName)
            // Each entry becomes one property, in map iteration order; an empty map gives no
            // properties.
            params.forEach { (key, value) -> builder.addProperty(key, value) }
            return builder.build()
        }
    }
}
