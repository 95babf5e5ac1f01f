/*
 * Holds device-wide total memory, available memory and a low-memory flag as read-only values.
 */
package com.landaren.astrolabe.memory_base.data

class DeviceMemoryInfo(
    val totalMem: Long,
    val availMem: Long,
    val lowMem: Boolean
): IMap {
    override fun toMap(): Map<String, Any> {
        return mutableMapOf<String, Any>()
    }
}
