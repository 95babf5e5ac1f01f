/*
 * Lets the host app receive each critical and timed memory reading. MemoryPlugin calls it last,
 * with the raw monitor data, after logging and sending the event.
 */
package com.landaren.astrolabe.memory_plugin

import com.landaren.astrolabe.memory_base.data.MemoryInfo
import com.landaren.astrolabe.memory_base.data.TimeMemoryInfo

/**
 * 内存信息的回调，上层业务层需要处理的可以通过该回调
 *
 */
interface IMemoryInfoCallback {
  fun onReportCriticalMemoryInfo(type: String, criticalMemoryInfo: MemoryInfo)
  fun onReportTimingMemoryInfo(type: String, timingMemoryInfo: TimeMemoryInfo)
}
