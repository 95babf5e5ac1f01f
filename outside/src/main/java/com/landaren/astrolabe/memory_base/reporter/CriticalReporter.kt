/*
 * Decides, for each memory-pressure type, whether a sample is due for checking, compares due
 * samples with thresholds from OOMMonitorConfig, and calls the config's memoryCallback when a
 * threshold is met. Two maps keyed by type hold the shared pacing state. One is an elapsed counter
 * that updateLoopIntervalCurrents advances by loopInterval on every call. The other is a due
 * interval that reportMemory triples after a report and resets after a quiet check.
 * initOOMMonitorConfig must run first, because until a config is set the counters never move and
 * no type is checked. The six critical types are checked together, while system types arrive one
 * at a time through reportSystemMemory.
 */
package com.landaren.astrolabe.memory_base.reporter

import android.util.Log
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.memory_base.Constants
import com.landaren.astrolabe.memory_base.config.OOMMonitorConfig
import com.landaren.astrolabe.memory_base.data.MemoryInfo

class CriticalReporter {

    companion object {
        private const val TAG = "MemoryPlugin"
        /**
         * Upper bound of 5 minutes in milliseconds; it is each type's interval before a config is
         * set, and tripling only applies to intervals below it.
         */
        private const val MAX_REPORT_LOOP_INTERVAL = 5 * 60 * 1000L
        /**
         * Types checked together on every reportCriticalMemory call against thresholds read from
         * the sample.
         */
        private val CRITICAL_TYPE_LIST: List<String> = listOf(
            Constants.MEM_CRITICAL_JAVA_MEMORY, Constants.MEM_CRITICAL_NATIVE_MEMORY, Constants.MEM_CRITICAL_JAVA_THREAD,
            Constants.MEM_CRITICAL_NATIVE_THREAD, Constants.MEM_CRITICAL_DEVICE_MEMORY, Constants.MEM_CRITICAL_FD
        )

        /**
         * Critical types plus the three system events; both pacing maps get one entry per element,
         * which the !! lookups in reportMemory and updateLoopIntervalCurrents depend on.
         */
        private val ALL_TYPE_LIST: List<String> = CRITICAL_TYPE_LIST.plus(
            listOf(Constants.MEM_CRITICAL_OOM, Constants.MEM_CRITICAL_LOW_MEMORY, Constants.MEM_CRITICAL_TRIM_MEMORY)
        )
    }

    private var monitorConfig: OOMMonitorConfig? = null

    /**
     * Milliseconds that must build up for a type before it is checked again; it holds 5 minutes
     * until a config replaces it.
     */
    private var reportLoopInterval: MutableMap<String, Long> = HashMap<String, Long>().apply {
        ALL_TYPE_LIST.forEach {
            put(it, MAX_REPORT_LOOP_INTERVAL)
        }
    }

    /**
     * Milliseconds counted since a type was last checked; reportMemory resets it to 0 whenever
     * that type's check runs.
     */
    private var reportLoopIntervalCurrents: MutableMap<String, Long> =
        HashMap<String, Long>().apply {
            ALL_TYPE_LIST.forEach {
                put(it, 0)
            }
        }


    /**
     * A null config clears the stored one, which stops both counting and checking, and leaves the
     * intervals as they were.
     */
    fun initOOMMonitorConfig(config: OOMMonitorConfig?) {
        monitorConfig = config
        config?.run {
            val interval = loopInterval
            ALL_TYPE_LIST.forEach {
                reportLoopInterval[it] = interval
            }
        }
    }

    /**
     * Each call adds loopInterval to every counter, so with a 10000 ms loop a counter reaches a
     * 30000 ms interval after three calls; returns null only when something throws.
     */
    fun updateLoopIntervalCurrents(): Unit? {
        return try {
            ALL_TYPE_LIST.forEach {
                monitorConfig?.loopInterval?.let { interval ->
                    reportLoopIntervalCurrents[it] = reportLoopIntervalCurrents[it]!! + interval
                }
            }
            Unit
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            null
        }
    }

    fun reportCriticalMemory(memoryInfo: MemoryInfo): Unit? {
        return try {
            // Each type is paced on its own, so one call may check some types and skip others.
            CRITICAL_TYPE_LIST.forEach {
                reportMemory(memoryInfo, it, ::checkCriticalMemory)
            }
            Unit
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            null
        }
    }

    fun reportSystemMemory(memoryInfo: MemoryInfo, type: String): Unit? {
        return try {
            // A type outside ALL_TYPE_LIST fails the !! lookups in reportMemory, and that failure
            // makes this method return null.
            reportMemory(memoryInfo, type, ::checkSystemMemory)
            Unit
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            null
        }
    }

    private fun reportMemory(
        memoryInfo: MemoryInfo,
        type: String,
        checkMemory: (memoryInfo: MemoryInfo, type: String) -> Boolean
    ) {
        monitorConfig?.run {
            val reportInterval = loopInterval
            if (reportLoopIntervalCurrents[type]!! < reportLoopInterval[type]!!) {
                // this type is not due for a check yet
                return
            }

            // The counter is reset before the check, so the next check waits a full interval
            // whether or not this one reports.
            reportLoopIntervalCurrents[type] = 0
            val isReported = checkMemory(memoryInfo, type)
            if (isReported) {
                log.d(TAG, "checkCriticalMemory true,reportLoopInterval:" + reportLoopInterval[type].toString())
                // back off: triple the interval while it is below the maximum
                if (reportLoopInterval[type] in 1 until MAX_REPORT_LOOP_INTERVAL) {
                    reportLoopInterval[type] = reportLoopInterval[type]!! * 3
                }

            } else {
                log.d(TAG, "checkCriticalMemory false,reportLoopInterval:" + reportLoopInterval[type].toString())
                // A quiet check puts the type back on the config's base pacing.
                reportLoopInterval[type] = reportInterval
            }

        }
    }

    /**
     * Returns true for the three system types whenever the callback call does not throw, even when
     * no callback is set; any other type returns false.
     */
    internal fun checkSystemMemory(memoryInfo: MemoryInfo, type: String): Boolean {
        when (type) {
            Constants.MEM_CRITICAL_TRIM_MEMORY -> try {
                log.d(TAG, "OnTrimMemory")
                monitorConfig?.memoryCallback?.onCriticalMemory(Constants.MEM_CRITICAL_TRIM_MEMORY, memoryInfo)
                return true
            } catch (e: Throwable) {
                Log.e("BaseUtils", "Throwable:$e")
                return false
            }
            Constants.MEM_CRITICAL_OOM -> try {
                monitorConfig?.memoryCallback?.onCriticalMemory(Constants.MEM_CRITICAL_OOM, memoryInfo)
                return true
            } catch (e: Throwable) {
                Log.e("BaseUtils", "Throwable:$e")
                return false
            }

            Constants.MEM_CRITICAL_LOW_MEMORY -> try {
                monitorConfig?.memoryCallback?.onCriticalMemory(Constants.MEM_CRITICAL_LOW_MEMORY, memoryInfo)
                return true
            } catch (e: Throwable) {
                Log.e("BaseUtils", "Throwable:$e")
                return false
            }
        }
        return false
    }

    /**
     * Returns true only after calling the callback; a missing config or threshold, or a null
     * debugMemoryInfo, trips a !!, is logged, and ends in false.
     */
    internal fun checkCriticalMemory(memoryInfo: MemoryInfo, type: String): Boolean {
        when (type) {
            Constants.MEM_CRITICAL_JAVA_MEMORY -> try {
                // Heap use as a fraction of max, so 192 MB of 256 MB gives 0.75, which meets a 0.7
                // threshold.
                if ((memoryInfo.javaHeapUsed.toDouble() /
                            memoryInfo.javaHeapMax.toDouble()) >= monitorConfig?.javaHeapThreshold!!
                ) {
                    monitorConfig?.memoryCallback?.onCriticalMemory(Constants.MEM_CRITICAL_JAVA_MEMORY, memoryInfo)
                    return true
                }
            } catch (e: Throwable) {
                Log.e("BaseUtils", "Throwable:$e")
            }

            Constants.MEM_CRITICAL_NATIVE_MEMORY -> try {
                val pss = memoryInfo.debugMemoryInfo?.totalPss!!
                if ((pss) >= monitorConfig?.pssThreshold!!) {
                    monitorConfig?.memoryCallback?.onCriticalMemory(Constants.MEM_CRITICAL_NATIVE_MEMORY, memoryInfo)
                    return true
                }
            } catch (e: Throwable) {
                Log.e("BaseUtils", "Throwable:$e")
            }

            // Java and native thread counts are compared with the same threadNumThreshold.
            Constants.MEM_CRITICAL_JAVA_THREAD -> try {
                if (memoryInfo.javaThreadNum >= monitorConfig?.threadNumThreshold!!) {
                    monitorConfig?.memoryCallback?.onCriticalMemory(Constants.MEM_CRITICAL_JAVA_THREAD, memoryInfo)
                    return true
                }
            } catch (e: Throwable) {
                Log.e("BaseUtils", "Throwable:$e")
            }

            Constants.MEM_CRITICAL_NATIVE_THREAD -> try {
                if (memoryInfo.threadNum >= monitorConfig?.threadNumThreshold!!) {
                    monitorConfig?.memoryCallback?.onCriticalMemory(Constants.MEM_CRITICAL_NATIVE_THREAD, memoryInfo)
                    return true
                }
            } catch (e: Throwable) {
                Log.e("BaseUtils", "Throwable:$e")
            }

            Constants.MEM_CRITICAL_DEVICE_MEMORY -> try {
                // Without device info this type never reports.
                val deviceMemoryInfo =  memoryInfo.deviceMemoryInfo
                if (deviceMemoryInfo != null) {
                    // Share of device memory in use, so a total of 8 GB with 2 GB available gives
                    // 0.75.
                    if (( (deviceMemoryInfo.totalMem - deviceMemoryInfo.availMem).toDouble() /
                                deviceMemoryInfo.totalMem.toDouble() ) >= monitorConfig?.deviceMemoryThreshold!!){
                        monitorConfig?.memoryCallback?.onCriticalMemory(Constants.MEM_CRITICAL_DEVICE_MEMORY, memoryInfo)
                        return true
                    }
                }
            } catch (e: Throwable) {
                Log.e("BaseUtils", "Throwable:$e")
            }

            Constants.MEM_CRITICAL_FD -> try {
                val fdNum = memoryInfo.fdNum
                val fdNumThreshold = monitorConfig?.fdNumThreshold!!
                if (fdNum >= fdNumThreshold) {
                    monitorConfig?.memoryCallback?.onCriticalMemory(Constants.MEM_CRITICAL_FD, memoryInfo)
                    return true
                }
            } catch (e: Throwable) {
                Log.e("BaseUtils", "Throwable:$e")
            }
        }
        return false
    }
}
