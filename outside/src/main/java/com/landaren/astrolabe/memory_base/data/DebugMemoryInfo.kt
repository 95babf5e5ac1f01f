/*
 * Holds one set of PSS memory figures split by category. toMap returns them as a string-keyed map.
 */
package com.landaren.astrolabe.memory_base.data

class DebugMemoryInfo(
    val totalPss: Long,
    val dalvikPss: Long,
    val nativePss: Long,
    val graphicsPss: Long,
    val otherPss: Long,
) : IMap {
    override fun toMap(): Map<String, Any> {
        // Each key is the property name spelled exactly, and each value is its Long.
        val result = mutableMapOf<String, Any>()

        result["totalPss"] = totalPss
        result["dalvikPss"] = dalvikPss
        result["nativePss"] = nativePss
        result["graphicsPss"] = graphicsPss
        result["otherPss"] = otherPss

        return result
    }
}
