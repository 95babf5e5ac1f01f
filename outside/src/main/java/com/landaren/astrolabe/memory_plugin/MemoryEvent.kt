/*
 * An event that carries a ready-made memory report map into the core reporting pipeline, together
 * with the key names shared by the info classes and MemoryPlugin. The constructor passes the
 * plugin, a new ApmServiceInfo and the easy-log callback to BaseEvent. buildPluginData returns the
 * supplied map as it is.
 */
package com.landaren.astrolabe.memory_plugin

import com.landaren.astrolabe.core.event.ApmServiceInfo
import com.landaren.astrolabe.core.event.BaseCallback
import com.landaren.astrolabe.core.event.BaseEvent
import com.landaren.astrolabe.core.plugin.IPlugin

class MemoryEvent(plugin: IPlugin,
    private val pluginData: Map<String, Any>) : BaseEvent(
    plugin, ApmServiceInfo(),
    callback = BaseCallback.easyLogCallback
) {
  /**
   * KEY_OOM is also compared against the monitor's critical type. MemoryPlugin sets IsOOM to true
   * only when the type equals "OOM" exactly, and the comparison is case-sensitive. The other keys
   * become map entries through CriticalMemoryInfo.toMap, FdInfo.toMap and similar builders.
   */
  companion object{
    const val KEY_OOM = "OOM"
    const val KEY_IS_OOM = "IsOOM"
    const val KEY_FD = "Fd"
    const val KEY_FDS_NUM = "FdsNum"
    const val KEY_THREAD = "Thread"
    const val KEY_PAGE_NAME = "PageName"
    const val KEY_JAVA_THREADS_NUM = "JavaThreadsNum"
    const val KEY_THREADS_NUM = "ThreadsNum"
    const val MEMORY = "Memory"
    const val KEY_CRITICAL_MEMORY = "CriticalMemory"

    /**
     * 关键节点类型
     */
    const val KEY_CRITICAL_TYPE = "CriticalType"

    /**
     * 系统总内存
     */
    const val KEY_TOTAL_PHYSICAL_MEMORY = "TotalPhysicalMemory"

    /**
     * 系统可用内存
     */
    const val KEY_AVAIL_PHYSICAL_MEMORY = "AvailPhysicalMemory"

    /**
     * 虚机堆最大内存
     */
    const val KEY_JAVA_MAX_MEMORY = "JavaMaxMemory"

    /**
     * 虚机堆已用内存
     */
    const val KEY_JAVA_USED_MEMORY = "JavaUsedMemory"

    /**
     * 已用内存
     */
    const val KEY_USED_MEMORY = "UsedMemory"

    /**
     * dalvik 内存
     */
    const val KEY_DALVIK_MEMORY = "DalvikMemory"

    /**
     * Graph内存
     */
    const val KEY_GRAPH_MEMORY = "GraphMemory"

    /**
     * Native内存
     */
    const val KEY_NATIVE_MEMORY = "NativeMemory"

    /**
     * OTHER 内存
     */
    const val KEY_OTHER_MEMORY = "OtherMemory"

    /**
     * The keys from here down name the timed statistics. MemoryPlugin fills those statistics with
     * a page count and with average, peak and lowest values for both the Java heap and PSS.
     */
    const val KEY_TIMING_MEMORY = "TimingMemory"

    const val KEY_PAGE_TIMING_COUNT = "PageTimingCount"

    /**
     * 虚机堆内存平均占用
     */
    const val KEY_JAVA_AVG_MEMORY_USED = "JavaAvgMemoryUsed"

    /**
     * 虚机堆内存峰值占用
     */
    const val KEY_JAVA_MAX_MEMORY_USED = "JavaMaxMemoryUsed"

    /**
     * 虚机堆内存最低占用
     */
    const val KEY_JAVA_MIN_MEMORY_USED = "JavaMinMemoryUsed"

    /**
     * 内存平均占用
     */
    const val KEY_AVG_MEMORY_USED = "AvgMemoryUsed"

    /**
     * 内存峰值占用
     */
    const val KEY_MAX_MEMORY_USED = "MaxMemoryUsed"

    /**
     * 内存最低占用
     */
    const val KEY_MIN_MEMORY_USED = "MinMemoryUsed"
  }


  /**
   * Returns the same map object that was passed to the constructor, not a copy. Any change the
   * caller makes to that map later is visible here.
   */
  override fun buildPluginData(): Map<String, Any> {

    return pluginData

  }
}
