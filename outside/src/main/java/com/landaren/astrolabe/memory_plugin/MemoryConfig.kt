/*
 * Immutable monitoring settings, created only through Builder. Each setter stores one value and
 * returns the same builder, and build() hands the builder to the private constructor, whose init
 * copies all eight values. Thresholds and intervals that were never set take their defaults from
 * OOMMonitorConfig and LoopMonitor, and the callback stays null. MemoryPlugin.init reads every
 * field to configure the OOM monitor.
 */
package com.landaren.astrolabe.memory_plugin

import com.landaren.astrolabe.memory_base.config.OOMMonitorConfig
import unnamed.LoopMonitor

/**
 * Values are copied once in init, so changing the builder after build() does not alter a config
 * that was already built.
 */
class MemoryConfig private constructor(builder: Builder) {


  /**
   * 设备剩余内存不足时报警阈值，当低于该阈值时认为设备内存不足
   */
  val deviceMemoryThreshold: Float

  /**
   * Java Heap 内存使用/最大，超过百分比阈值
   */
  val javaHeapThreshold: Float

  /**
   * app 当前已使用的总 PSS 内存，超过 500m，单位 byte 默认为 500m = (500 * 1024 * 1024) byte
   */
  val pssThreshold: Long

  /**
   * 当前 fd 文件句柄数目，超过该值则报警，默认为 600
   */
  val fdNumThreshold: Int

  /**
   * 当前线程数目，超过阈值则报警
   */
  val threadNumThreshold: Int

  /**
   * 监控轮询的间隔时间
   */
  val loopInterval: Long

  /**
   * 打点上报的时间间隔
   */
  val reportInterval: Long

  /**
   * 内存信息回调
   */
  val memoryInfoCallback: IMemoryInfoCallback?

  init {
    this.deviceMemoryThreshold = builder.deviceMemoryThreshold
    this.javaHeapThreshold = builder.javaHeapThreshold
    this.pssThreshold = builder.pssThreshold
    this.fdNumThreshold = builder.fdNumThreshold
    this.threadNumThreshold = builder.threadNumThreshold
    this.loopInterval = builder.loopInterval
    this.reportInterval = builder.reportInterval
    this.memoryInfoCallback = builder.memoryInfoCallback
  }


  /**
   * Each property has a public getter and a private setter, so the config constructor can read it
   * while callers must use the fluent setters.
   */
  class Builder {
    /**
     * 默认设备剩余内存不足阈值
     */
    var deviceMemoryThreshold = OOMMonitorConfig.DEFAULT_DEVICE_THRESHOLD
      private set

    /**
     * 默认Java Heap 内存使用/最大 阈值
     */
    var javaHeapThreshold = OOMMonitorConfig.DEFAULT_JAVA_HEAP_THRESHOLD
      private set

    /**
     * 默认 app 当前已使用的总 PSS 内存，阈值
     */
    var pssThreshold = OOMMonitorConfig.DEFAULT_PSS_THRESHOLD
      private set

    /**
     * 默认文件句柄数目阈值
     */
    var fdNumThreshold = OOMMonitorConfig.DEFAULT_FD_NUM
      private set

    /**
     * 默认线程数目阈值
     */
    var threadNumThreshold = OOMMonitorConfig.DEFAULT_THREAD_THRESHOLD
      private set

    /**
     * 内存检测轮询间隔，默认为 10 秒
     */
    var loopInterval = LoopMonitor.DEFAULT_LOOP_INTERVAL
      private set


    /**
     * 内存监控数据上报时间间隔，默认为 5 分钟
     */
    var reportInterval: Long = OOMMonitorConfig.DEFAULT_REPORT_LOOP_INTERVAL
      private set

    /**
     * Stays null unless setMemoryInfoCallback is called. MemoryPlugin then skips the host
     * notification through its safe call.
     */
    var memoryInfoCallback: IMemoryInfoCallback? = null
      private set

    fun setDeviceMemoryThreshold(deviceMemoryThreshold: Float): Builder {
      this.deviceMemoryThreshold = deviceMemoryThreshold
      return this
    }

    fun setJavaHeapThreshold(heapThreshold: Float): Builder {
      this.javaHeapThreshold = heapThreshold
      return this
    }

    fun setPssThreshold(pssThreshold: Long): Builder {
      this.pssThreshold = pssThreshold
      return this
    }

    fun setFdNumThreshold(fdNumThreshold: Int): Builder {
      this.fdNumThreshold = fdNumThreshold
      return this
    }

    fun setThreadNumThreshold(threadNumThreshold: Int): Builder {
      this.threadNumThreshold = threadNumThreshold
      return this
    }

    fun setLoopInterval(loopInterval: Long): Builder {
      this.loopInterval = loopInterval
      return this
    }

    fun setReportInterval(reportInterval: Long): Builder {
      this.reportInterval = reportInterval
      return this
    }

    /**
     * The parameter is non-null, so once a callback is set, this builder cannot clear it back to
     * null.
     */
    fun setMemoryInfoCallback(callback: IMemoryInfoCallback): Builder {
      this.memoryInfoCallback = callback
      return this
    }


    /**
     * Can be called more than once. Each call creates a separate config from the builder's current
     * values.
     */
    fun build() = MemoryConfig(this)

  }

}
