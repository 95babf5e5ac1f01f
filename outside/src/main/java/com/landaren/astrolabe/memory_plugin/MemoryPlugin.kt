/*
 * Connects the memory monitors to the plugin framework. init builds an OOMMonitorConfig from the
 * MemoryConfig, registers it with MonitorManager and sends a debug track marking initialisation.
 * start and stop then call MonitorManager to run or halt its monitors. Each monitor reading,
 * either critical or timed, is turned into OOM, fd, thread and memory info objects, merged by
 * MemoryReportInfo into one map, logged, sent as a MemoryEvent and finally handed to the optional
 * host callback.
 */
package com.landaren.astrolabe.memory_plugin

import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.memory_base.MemoryCallback
import com.landaren.astrolabe.memory_base.MonitorManager
import com.landaren.astrolabe.memory_base.config.OOMMonitorConfig
import com.landaren.astrolabe.memory_base.data.MemoryInfo
import com.landaren.astrolabe.memory_base.data.TimeMemoryInfo
import com.landaren.astrolabe.memory_base.track.MemoryTrackConstants
import com.landaren.astrolabe.memory_base.track.MemoryTrackManager

class MemoryPlugin constructor(
    private val config: MemoryConfig,
) : BasePlugin<ACCBaseConfig>() {

    companion object {
        private const val TAG = "MemoryPlugin"
    }


    override fun getNAME() = "MemoryPlugin"

    override fun getVERSION(): String = "2.53.4"

    override fun getID(): Int = 1003

    /**
     * The context comes from BasePlugin. The anonymous MemoryCallback routes each kind of reading
     * to the matching private report method, so this plugin sees monitor data only through these
     * two entry points.
     */
    override fun init() {
        MonitorManager.addMonitorConfig(
            OOMMonitorConfig.Builder()
                .setContext(context)
                .setDeviceMemoryThreshold(config.deviceMemoryThreshold)
                .setFdNumThreshold(config.fdNumThreshold)
                .setJavaHeapThreshold(config.javaHeapThreshold)
                .setPssThreshold(config.pssThreshold)
                .setLoopInterval(config.loopInterval)
                .setReportInterval(config.reportInterval)
                .setThreadNumThreshold(config.threadNumThreshold)
                .setMemoryCallback(object : MemoryCallback {
                    override fun onCriticalMemory(type: String, memoryInfo: MemoryInfo) {
                        reportCriticalMemoryInfo(type, memoryInfo)
                    }

                    override fun onTimingMemory(type: String, memoryInfo: TimeMemoryInfo) {
                        reportTimingMemoryInfo(type, memoryInfo)
                    }
                })
                .build()
        )
        // The two middle arguments are passed as null, and the extra parameters come from
        // getAppendParams.
        MemoryTrackManager.debugReport(MemoryTrackConstants.MEMORY_INITED, null, null, getAppendParams())
    }

    /**
     * A timed reading never marks OOM, so IsOOM is always false here. The type is stored as the
     * critical type inside TimingMemoryInfo. The plain average, peak and lowest memory fields come
     * from the PSS values, and the Java fields come from the heap values.
     */
    private fun reportTimingMemoryInfo(type: String, memoryInfo: TimeMemoryInfo) {
        // 构造oomInfo
        val oomInfo = OOMInfo.Builder()
            .setIsOOM(false)
            .build()
        // 构造fdInfo
        val fdInfo = FdInfo.Builder()
            .setFdsNum(memoryInfo.fdNum)
            .build()
        // 构造threadInfo
        val threadInfo = ThreadInfo.Builder()
            .setThreadsNum(memoryInfo.threadNum)
            .setJavaThreadsNum(memoryInfo.javaThreadNum)
            .build()
        // 构造定时内存统计信息
        val timingMemoryInfo = TimingMemoryInfo.Builder()
            .setCriticalType(type)
            .setPageTimingCount(memoryInfo.pageTimingCount)
            .setJavaAvgMemoryUsed(memoryInfo.javaHeapAvgUsed)
            .setJavaMaxMemoryUsed(memoryInfo.javaHeapMaxUsed)
            .setJavaMinMemoryUsed(memoryInfo.javaHeapMinUsed)
            .setAvgMemoryUsed(memoryInfo.pssAvgUsed)
            .setMaxMemoryUsed(memoryInfo.pssMaxUsed)
            .setMinMemoryUsed(memoryInfo.pssMinUsed)
            .build()
        // This report carries the page name and the timed statistics but no critical snapshot.
        val reportInfo = MemoryReportInfo.Builder()
            .setOOMInfo(oomInfo)
            .setFdInfo(fdInfo)
            .setThreadInfo(threadInfo)
            .setPageName(memoryInfo.pageName)
            .setTimingMemoryInfo(timingMemoryInfo)
            .build()
        log.i(TAG, "${reportInfo.toMap()}")
        // The second argument is false here and true for critical reports. Its meaning is defined
        // by onReportCommon in BasePlugin.
        onReportCommon(MemoryEvent(this, reportInfo.toMap()), false)
        config.memoryInfoCallback?.onReportTimingMemoryInfo(type, memoryInfo)
    }

    /**
     * IsOOM is true only when the type is exactly "OOM". Every other critical type reports false,
     * although it still gets the full snapshot.
     */
    private fun reportCriticalMemoryInfo(type: String, memoryInfo: MemoryInfo) {
        // 构造oomInfo
        val oomInfo = OOMInfo.Builder()
            .setIsOOM(MemoryEvent.KEY_OOM == type)
            .build()
        // 构造fdInfo
        val fdInfo = FdInfo.Builder()
            .setFdsNum(memoryInfo.fdNum)
            .build()
        // 构造threadInfo
        val threadInfo = ThreadInfo.Builder()
            .setThreadsNum(memoryInfo.threadNum)
            .setJavaThreadsNum(memoryInfo.javaThreadNum)
            .build()
        // The builder is created before the two optional blocks so that each block fills only its
        // own fields. For example, if debugMemoryInfo is null but deviceMemoryInfo is present, the
        // report has real total and available memory but 0 for the Java heap and every PSS field.
        val criticalBuilder = CriticalMemoryInfo.Builder()
            .setCriticalType(type)
        // The Java heap values come from memoryInfo itself, yet they are set only inside this
        // block, so they are reported as 0 when debug info is missing. The PSS values are
        // converted with toLong to fit the Long fields.
        memoryInfo.debugMemoryInfo?.let { debugMemoryInfo ->
            criticalBuilder.setJavaMaxMemory(memoryInfo.javaHeapMax)
                .setJavaUsedMemory(memoryInfo.javaHeapUsed)
                .setUsedMemory(debugMemoryInfo.totalPss.toLong())
                .setDalvikMemory(debugMemoryInfo.dalvikPss.toLong())
                .setJavaMaxMemory(memoryInfo.javaHeapMax)
                .setGraphMemory(debugMemoryInfo.graphicsPss.toLong())
                .setNativeMemory(debugMemoryInfo.nativePss.toLong())
                .setOtherMemory(debugMemoryInfo.otherPss.toLong())
        }
        // Without device info, the total and available physical memory stay 0.
        memoryInfo.deviceMemoryInfo?.let { deviceMemoryInfo ->
            criticalBuilder.setTotalPhysicalMemory(deviceMemoryInfo.totalMem)
                .setAvailPhysicalMemory(deviceMemoryInfo.availMem)
        }
        // 构造关键内存快照信息
        val criticalMemoryInfo = criticalBuilder.build()
        val reportInfo = MemoryReportInfo.Builder()
            .setOOMInfo(oomInfo)
            .setFdInfo(fdInfo)
            .setThreadInfo(threadInfo)
            .setPageName(memoryInfo.pageName)
            .setCriticalMemoryInfo(criticalMemoryInfo)
            .build()
        reportInfo.let {
            log.i(TAG, "${it.toMap()}")
        }
        onReportCommon(MemoryEvent(this, reportInfo.toMap()), true)
        // The host receives the original type and the raw MemoryInfo, not the map that was
        // reported.
        config.memoryInfoCallback?.onReportCriticalMemoryInfo(type, memoryInfo)
    }

    /**
     * Starts whatever monitors MonitorManager holds, including the config that init registered.
     */
    override fun start() {
        MonitorManager.startMonitors()
    }

    override fun stop() {
        MonitorManager.stopMonitors()
    }

    override fun destroy() {

    }

    /**
     * The data argument is ignored. A fresh default ACCBaseConfig is stored in accConfig and also
     * returned.
     */
    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig as ACCBaseConfig
    }
}
