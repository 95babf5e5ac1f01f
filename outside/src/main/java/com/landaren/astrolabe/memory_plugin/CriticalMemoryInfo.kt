/*
 * Holds a memory snapshot taken at a critical moment and turns it into a string-keyed map for a
 * memory event. Builder collects the values through fluent setters, and build() passes them to the
 * constructor in order. Any value that was never set stays 0, and the type stays null. toMap
 * writes each number as its decimal string under a MemoryEvent key.
 */
package com.landaren.astrolabe.memory_plugin

import com.landaren.astrolabe.memory_base.data.IMap

/**
 * 关键节点的内存快照信息
 *
 */
class CriticalMemoryInfo(
    val criticalType: String?,
    val totalPhysicalMemory: Long,
    val availPhysicalMemory: Long,
    val javaMaxMemory: Long,
    val javaUsedMemory: Long,
    val usedMemory: Long,
    val dalvikMemory: Long,
    val graphMemory: Long,
    val nativeMemory: Long,
    val otherMemory: Long,
) : IMap {

  /**
   * The result has nine entries when criticalType is null and ten otherwise. Zero values are still
   * written, so an unset field shows as "0" instead of being left out. For example,
   * availPhysicalMemory 1048576 becomes "AvailPhysicalMemory" -> "1048576".
   */
  override fun toMap(): Map<String, Any> {
    return mutableMapOf<String, Any>().apply {
      // The map's value type is non-null Any, so a null type is skipped rather than stored.
      criticalType?.let { put(MemoryEvent.KEY_CRITICAL_TYPE, it) }
      put(MemoryEvent.KEY_TOTAL_PHYSICAL_MEMORY, totalPhysicalMemory.toString())
      put(MemoryEvent.KEY_AVAIL_PHYSICAL_MEMORY, availPhysicalMemory.toString())
      put(MemoryEvent.KEY_JAVA_MAX_MEMORY, javaMaxMemory.toString())
      put(MemoryEvent.KEY_JAVA_USED_MEMORY, javaUsedMemory.toString())
      put(MemoryEvent.KEY_USED_MEMORY, usedMemory.toString())
      put(MemoryEvent.KEY_DALVIK_MEMORY, dalvikMemory.toString())
      put(MemoryEvent.KEY_GRAPH_MEMORY, graphMemory.toString())
      put(MemoryEvent.KEY_NATIVE_MEMORY, nativeMemory.toString())
      put(MemoryEvent.KEY_OTHER_MEMORY, otherMemory.toString())
    }
  }

  /**
   * Setters may be called in any order and each one overwrites the last value. MemoryPlugin sets
   * the heap and PSS fields only when debug info exists, and the physical-memory fields only when
   * device info exists. Otherwise those fields keep their default of 0.
   */
  class Builder {
    private var mCriticalType: String? = null
    private var mTotalPhysicalMemory: Long = 0
    private var mAvailPhysicalMemory: Long = 0
    private var mJavaMaxMemory: Long = 0
    private var mJavaUsedMemory: Long = 0
    private var mUsedMemory: Long = 0
    private var mDalvikMemory: Long = 0
    private var mGraphMemory: Long = 0
    private var mNativeMemory: Long = 0
    private var mOtherMemory: Long = 0


    fun setCriticalType(criticalType: String?): Builder {
      mCriticalType = criticalType
      return this
    }

    fun setTotalPhysicalMemory(totalPhysicalMemory: Long): Builder {
      mTotalPhysicalMemory = totalPhysicalMemory
      return this
    }

    fun setAvailPhysicalMemory(availPhysicalMemory: Long): Builder {
      mAvailPhysicalMemory = availPhysicalMemory
      return this
    }

    fun setJavaMaxMemory(javaMaxMemory: Long): Builder {
      mJavaMaxMemory = javaMaxMemory
      return this
    }

    fun setJavaUsedMemory(javaUsedMemory: Long): Builder {
      mJavaUsedMemory = javaUsedMemory
      return this
    }

    fun setUsedMemory(usedMemory: Long): Builder {
      mUsedMemory = usedMemory
      return this
    }

    fun setDalvikMemory(dalvikMemory: Long): Builder {
      mDalvikMemory = dalvikMemory
      return this
    }

    fun setGraphMemory(graphMemory: Long): Builder {
      mGraphMemory = graphMemory
      return this
    }

    fun setNativeMemory(nativeMemory: Long): Builder {
      mNativeMemory = nativeMemory
      return this
    }

    fun setOtherMemory(otherMemory: Long): Builder {
      mOtherMemory = otherMemory
      return this
    }


    /**
     * The arguments must follow the primary constructor's parameter order. Every parameter after
     * the first is a Long, so swapping two of them would still compile and would silently mislabel
     * values.
     */
    fun  build(): CriticalMemoryInfo {
      return CriticalMemoryInfo(mCriticalType, mTotalPhysicalMemory, mAvailPhysicalMemory,
        mJavaMaxMemory, mJavaUsedMemory, mUsedMemory, mDalvikMemory, mGraphMemory, mNativeMemory,
        mOtherMemory)
    }
  }

}
