/*
 * Holds the thresholds, intervals, context and callback for OOMMonitor, built through a fluent
 * Builder whose fields start from the companion defaults. MonitorManager reads the MonitorConfig
 * type argument to pick OOMMonitor as the monitor class. Two defaults are lazy and are computed
 * once, on first use, from the maximum Java heap and from the ROM name and API level.
 */
package com.landaren.astrolabe.memory_base.config

import android.content.Context
import android.os.Build
import com.landaren.astrolabe.memory_base.MemoryCallback
import com.landaren.astrolabe.memory_base.MonitorConfig
import com.landaren.astrolabe.memory_base.monitor.OOMMonitor
import com.landaren.astrolabe.utils.DataUtils
import com.landaren.astrolabe.utils.Device
import unnamed.LoopMonitor

class OOMMonitorConfig(
    val context: Context?,
    val javaHeapThreshold: Float,
    val pssThreshold: Long,
    val fdNumThreshold: Int,
    val threadNumThreshold: Int,
    val deviceMemoryThreshold: Float,
    val loopInterval: Long,
    val reportInterval: Long,
    val memoryCallback: MemoryCallback?,
) : MonitorConfig<OOMMonitor>() {

    companion object {
        /**
         * 500 MB in bytes, 524,288,000, typed Long.
         */
        const val DEFAULT_PSS_THRESHOLD = 500 * 1024 * 1024L
        const val DEFAULT_FD_NUM = 600

        /**
         * Fraction of the maximum Java heap, lower for bigger heaps: a 512 MB max gives 0.80, 256
         * MB gives 0.85 and 192 MB gives 0.90.
         */
        val DEFAULT_JAVA_HEAP_THRESHOLD by lazy {
            val javaHeapSize = DataUtils.bytesToMB(Runtime.getRuntime().maxMemory())
            when {
                javaHeapSize >= 502 -> 0.80f
                javaHeapSize >= 246 -> 0.85f
                else -> 0.90f
            }
        }

        val DEFAULT_THREAD_THRESHOLD by lazy {
            // 300 threads on EMUI at API 26 or below, 450 everywhere else.
            if (Device.romName == "EMUI" && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O) 300 else 450
        }

        const val DEFAULT_DEVICE_THRESHOLD = 0.75F

        /**
         * 周期上报间隔，默认5min
         */
        const val DEFAULT_REPORT_LOOP_INTERVAL = 5 * 60 * 1000L
    }

    /**
     * Each setter overwrites one field and returns the same builder for chaining; context and
     * callback stay null unless set.
     */
    class Builder : MonitorConfig.Builder<OOMMonitorConfig> {

        private var mContext: Context? = null
        private var mMemoryCallback: MemoryCallback? = null
        /**
         * Reading the lazy defaults here computes them when the first Builder is created, and
         * later builders reuse the cached values.
         */
        private var mJavaHeapThreshold = DEFAULT_JAVA_HEAP_THRESHOLD
        private var mPssThreshold = DEFAULT_PSS_THRESHOLD
        private var mFdNumThreshold = DEFAULT_FD_NUM
        private var mThreadNumThreshold = DEFAULT_THREAD_THRESHOLD
        private var mDeviceMemoryThreshold = DEFAULT_DEVICE_THRESHOLD
        /**
         * The loop interval defaults to LoopMonitor's constant, while the report interval uses
         * this class's five-minute default.
         */
        private var mLoopInterval = LoopMonitor.DEFAULT_LOOP_INTERVAL
        private var mReportInterval = DEFAULT_REPORT_LOOP_INTERVAL

        fun setContext(context: Context?): Builder {
            mContext = context
            return this
        }

        fun setDeviceMemoryThreshold(deviceMemoryThreshold: Float): Builder {
            mDeviceMemoryThreshold = deviceMemoryThreshold
            return this
        }

        fun setJavaHeapThreshold(heapThreshold: Float): Builder {
            mJavaHeapThreshold = heapThreshold
            return this
        }

        fun setPssThreshold(pssThreshold: Long): Builder {
            mPssThreshold = pssThreshold
            return this
        }

        fun setFdNumThreshold(fdNumThreshold: Int): Builder {
            mFdNumThreshold = fdNumThreshold
            return this
        }

        fun setThreadNumThreshold(threadNumThreshold: Int): Builder {
            mThreadNumThreshold = threadNumThreshold
            return this
        }

        fun setLoopInterval(loopInterval: Long): Builder {
            mLoopInterval = loopInterval
            return this
        }

        fun setReportInterval(reportInterval: Long): Builder {
            mReportInterval = reportInterval
            return this
        }

        fun setMemoryCallback(memoryCallback: MemoryCallback): Builder {
            mMemoryCallback = memoryCallback
            return this
        }

        /**
         * Copies the current field values into a new config, so setters called afterwards affect
         * only later builds.
         */
        override fun build(): OOMMonitorConfig {
            return OOMMonitorConfig(
                mContext,
                mJavaHeapThreshold,
                mPssThreshold,
                mFdNumThreshold,
                mThreadNumThreshold,
                mDeviceMemoryThreshold,
                mLoopInterval,
                mReportInterval,
                mMemoryCallback
            )
        }
    }

}
