/*
 * Stand-in for the TikTok Business SDK's event (see com/tiktok/TikTokBusinessSdk.kt).
 */
package com.tiktok.appevents.base

/**
 * Holds an event name and a copy of the properties its Builder collected, in insertion order.
 */
class TTBaseEvent private constructor(val eventName: String, val properties: Map<String, Any?>) {

    class Builder internal constructor(private val eventName: String) {
        private val properties = LinkedHashMap<String, Any?>()

        fun addProperty(key: String, value: Any?) = apply { properties[key] = value }

        fun build() = TTBaseEvent(eventName, properties.toMap())
    }

    companion object {
        @JvmStatic
        fun newBuilder(eventName: String) = Builder(eventName)
    }
}
