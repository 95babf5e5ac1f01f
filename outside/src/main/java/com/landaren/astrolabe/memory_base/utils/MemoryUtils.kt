/*
 * Collects a snapshot of process and device memory from the Java runtime, Debug, /proc/<pid> and
 * ActivityManager, and builds a MemoryInfo from it. getMemoryTotalInfo gathers /proc status, Debug
 * PSS and device memory first, then fills the builder. Each helper catches its own failures and
 * returns null or 0, so one failed source does not stop the others. aggregateTimingMemory then
 * folds each snapshot into a TimeMemoryInfo that keeps running averages, peaks and minimums across
 * repeated calls.
 */
package com.landaren.astrolabe.memory_base.utils

import android.app.ActivityManager
import android.os.Debug
import android.os.Process
import android.util.Log
import com.landaren.astrolabe.memory_base.data.DebugMemoryInfo
import com.landaren.astrolabe.memory_base.data.DeviceMemoryInfo
import com.landaren.astrolabe.memory_base.data.MemoryInfo
import com.landaren.astrolabe.memory_base.data.ProcStatus
import com.landaren.astrolabe.memory_base.data.TimeMemoryInfo
import com.landaren.astrolabe.memory_base.data.VirtualMemoryInfo
import com.landaren.astrolabe.memory_base.track.MemoryTrackConstants
import com.landaren.astrolabe.memory_base.track.MemoryTrackManager
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.astrolabe.utils.DataUtils
import java.io.File

object MemoryUtils {
    private val regex = Regex("\\d+")

    /**
     * Takes the first run of digits in a line, so "VmRSS:   12345 kB" gives 12345; a line with no
     * digits, or digits too large for Int, gives 0.
     */
    private val extract: (String) -> Int = {
        regex.find(it)?.value?.toIntOrNull() ?: 0
    }

    /**
     * One shared instance that getDebugMemoryInfo fills in place on every call; only its Int
     * values are passed on to DebugMemoryInfo.
     */
    private val debugMemoryInfo = Debug.MemoryInfo()
    /**
     * Read on first use and reused for every later snapshot.
     */
    private val javaMaxMemory by lazy { Runtime.getRuntime().maxMemory() }

    fun getMemoryTotalInfo(): MemoryInfo {
        val runtime = Runtime.getRuntime()
        val javaHeapFreeSize = runtime.freeMemory()
        // Used heap is the committed heap minus its free part, e.g. 64 MB committed with 16 MB
        // free gives 48 MB.
        val javaHeapUsedSize = runtime.totalMemory() - javaHeapFreeSize
        val procStatus = getProcStatus()
        val debugMemoryInfo = getDebugMemoryInfo()
        val deviceMemoryInfo = getDeviceMemoryInfo()
        return MemoryInfo.Builder().run {
            // If any setter throws, the failure is reported, and build still runs with whatever
            // fields were set before the throw.
            runCatching {
                setJavaHeapUsed(javaHeapUsedSize)
                    .setJavaHeapFree(javaHeapFreeSize) //空闲的内存
                    .setJavaHeapMax(javaMaxMemory) //Runtime.getRuntime().maxMemory()
                    .setNativeHeapUsed(Debug.getNativeHeapAllocatedSize())
                    .setNativeHeapFree(Debug.getNativeHeapFreeSize())
                    .setNativeHeapMax(Debug.getNativeHeapSize())
                    .setFdNum(getFdNum())
                    .setJavaThreadNum(getThreadCount())
                    .setThreadNum(procStatus?.threads ?: 0)
                    .setVirtualMemoryInfo(procStatus?.virtualMemoryInfo)
                    .setDebugMemoryInfo(debugMemoryInfo)
                    .setDeviceMemoryInfo(deviceMemoryInfo)
                    .setPageName(BaseUtils.getCurrentActivityName())
            }.onFailure {
                MemoryTrackManager.report(MemoryTrackConstants.MEMORY_GET_TOTAL_INFO, throwable = it)
            }
            build()
        }
    }

    private fun getProcFile(file: String): File {
        return File("/proc/${Process.myPid()}/$file")
    }

    /**
     * Any of the five fields whose line is not found stays 0; the numbers are kept as read from
     * the file, with no unit conversion.
     */
    private fun getProcStatus(): ProcStatus? = try {
        var threads = 0
        var vmSize = 0
        var vmPeak = 0
        var vmRss = 0
        var vmHwm = 0
        // Matching ignores case, and only the first matching branch applies to each line.
        getProcFile("status").forEachLine { line ->
            when {
                line.contains("Threads", true) -> threads = extract(line)
                line.contains("VmSize", true) -> vmSize = extract(line)
                line.contains("VmPeak", true) -> vmPeak = extract(line)
                line.contains("VmRSS", true) -> vmRss = extract(line)
                line.contains("VmHWM", true) -> vmHwm = extract(line)
            }
        }
        ProcStatus(threads, VirtualMemoryInfo(vmSize, vmPeak, vmRss, vmHwm))
    } catch (t: Throwable) {
        Log.e("BaseUtils", "Throwable:$t")
        null
    }

    private fun getDebugMemoryInfo(): DebugMemoryInfo? = try {
        // Refills the shared debugMemoryInfo before its fields are read, so each call reports
        // fresh values.
        Debug.getMemoryInfo(debugMemoryInfo)

        DebugMemoryInfo(
            DataUtils.kbToBytes(debugMemoryInfo.totalPss),
            DataUtils.kbToBytes(debugMemoryInfo.dalvikPss),
            DataUtils.kbToBytes(debugMemoryInfo.nativePss),
            DataUtils.kbToBytes(getGraphicsPss(debugMemoryInfo)),
            DataUtils.kbToBytes(debugMemoryInfo.otherPss)
        )
    } catch (t: Throwable) {
        Log.e("BaseUtils", "Throwable:$t")
        null
    }

    private fun getGraphicsPss(memoryInfo: Debug.MemoryInfo): Int {
        return try {
            // A value that is not a number gives 0, and if the call fails it is logged and 0 is
            // returned.
            memoryInfo.getMemoryStat("summary.graphics").toIntOrNull() ?: 0
        } catch (t: Throwable) {
            Log.e("BaseUtils", "Throwable:$t")
            return 0
        }
    }

    private fun getDeviceMemoryInfo(): DeviceMemoryInfo? = try {
        // With no ActivityManager this returns null straight from inside the try.
        val activityManager = BaseUtils.getActivityManager() ?: return null
        ActivityManager.MemoryInfo().let {
            activityManager.getMemoryInfo(it)
            DeviceMemoryInfo(it.totalMem, it.availMem, it.lowMemory)
        }
    } catch (t: Throwable) {
        Log.e("BaseUtils", "Throwable:$t")
        null
    }

    fun getFdNum(): Int = try {
        // Each entry in /proc/<pid>/fd is one open descriptor; if the directory cannot be listed,
        // the count is 0.
        getProcFile("fd").listFiles()?.size ?: 0
    } catch (t: Throwable) {
        Log.e("BaseUtils", "Throwable:$t")
        0
    }

    fun getThreadCount(): Int = try {
        Thread.currentThread().threadGroup?.let {
            var threadGroup = it
            // Climbing to the root group makes activeCount cover every group below it, not just
            // the calling thread's own group.
            while (threadGroup.parent != null) {
                threadGroup = threadGroup.parent
            }
            threadGroup.activeCount()
        } ?: 0
    } catch (t: Throwable) {
        Log.e("BaseUtils", "Throwable:$t")
        0
    }

    /**
     * A null timingMemoryInfo makes this a no-op; otherwise each call merges one snapshot into the
     * running values.
     */
    fun aggregateTimingMemory(timingMemoryInfo: TimeMemoryInfo?, memoryInfo: MemoryInfo) {
        timingMemoryInfo?.let {
            try {
                //java
                val javaHeapUsed = memoryInfo.javaHeapUsed

                //计算平均使用内存
                timingMemoryInfo.apply {
                    // Zero counts as not yet set; after that each new sample is averaged with the
                    // old value, e.g. an average of 100 and a sample of 200 give 150, so recent
                    // samples weigh most.
                    if (javaHeapAvgUsed == 0L) {
                        javaHeapAvgUsed = javaHeapUsed
                    } else {
                        javaHeapAvgUsed += javaHeapUsed
                        javaHeapAvgUsed /= 2
                    }
                }

                //计算峰值
                if (timingMemoryInfo.javaHeapMaxUsed < javaHeapUsed) {
                    timingMemoryInfo.javaHeapMaxUsed = javaHeapUsed
                }

                //java最小内存
                if (timingMemoryInfo.javaHeapMinUsed > javaHeapUsed) {
                    timingMemoryInfo.javaHeapMinUsed = javaHeapUsed
                }


                //pss
                val totalPss = memoryInfo.debugMemoryInfo?.totalPss!!
                //计算平均使用内存
                timingMemoryInfo.apply {
                    if (pssAvgUsed == 0L) {
                        pssAvgUsed = totalPss
                    } else {
                        pssAvgUsed += totalPss
                        pssAvgUsed /= 2
                    }
                }
                //计算峰值
                if (timingMemoryInfo.pssMaxUsed < totalPss) {
                    timingMemoryInfo.pssMaxUsed = totalPss
                }
                //pss最小值
                if (timingMemoryInfo.pssMinUsed > totalPss) {
                    timingMemoryInfo.pssMinUsed = totalPss
                }

                // These counts are overwritten with the latest snapshot rather than aggregated.
                timingMemoryInfo.fdNum = memoryInfo.fdNum
                timingMemoryInfo.threadNum = memoryInfo.threadNum
                timingMemoryInfo.javaThreadNum = memoryInfo.javaThreadNum
            } catch (t: Throwable) {
                Log.e("BaseUtils", "Throwable:$t")
            }
        }
    }
}
