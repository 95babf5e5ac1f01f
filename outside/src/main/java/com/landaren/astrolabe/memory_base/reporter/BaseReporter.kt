/*
 * Holds an optional MemoryCallback for its subclasses and forwards timing memory snapshots to it.
 * With no callback set, report does nothing.
 */
package com.landaren.astrolabe.memory_base.reporter

import com.landaren.astrolabe.memory_base.MemoryCallback
import com.landaren.astrolabe.memory_base.data.TimeMemoryInfo

internal open class BaseReporter {

    private var memoryCallback: MemoryCallback? = null

    fun setMemoryCallback(callback: MemoryCallback?) {
        memoryCallback = callback
    }

    fun report(
        type: String,
        timingMemoryInfo: TimeMemoryInfo
    ) {
        memoryCallback?.onTimingMemory(type, timingMemoryInfo)
    }

}
