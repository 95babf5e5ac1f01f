/*
 * Receives critical memory events as MemoryInfo and periodic samples as TimeMemoryInfo, each
 * tagged with a type string.
 */
package com.landaren.astrolabe.memory_base

import com.landaren.astrolabe.memory_base.data.MemoryInfo
import com.landaren.astrolabe.memory_base.data.TimeMemoryInfo

interface MemoryCallback {
    fun onCriticalMemory(type: String, memoryInfo: MemoryInfo)
    fun onTimingMemory(type: String, memoryInfo: TimeMemoryInfo)
}
