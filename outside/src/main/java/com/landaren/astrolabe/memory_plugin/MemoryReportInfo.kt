/*
 * Assembles one memory report from optional timing and critical memory snapshots plus required
 * thread, file descriptor and OOM snapshots, then flattens them into one map. Callers fill a
 * Builder, call build, then call toMap. Each nested part puts its own toMap output under its own
 * key, so the result is a map of maps plus the page name and a report type tag.
 */
package com.landaren.astrolabe.memory_plugin

import com.landaren.astrolabe.core.event.BaseEvent
import com.landaren.astrolabe.memory_base.data.IMap

class MemoryReportInfo(
    private val pageName: String?,
    private val timingMemoryInfo: TimingMemoryInfo?,
    private val criticalMemoryInfo: CriticalMemoryInfo?,
    private val threadInfo: ThreadInfo,
    private val fdInfo: FdInfo,
    private val oomInfo: OOMInfo
) : IMap {
    /**
     * Null timing, critical or page name values are left out rather than stored, so no value in
     * the map is null. With all three unset, the map holds only the thread, fd, OOM and report
     * type entries.
     */
    override fun toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        timingMemoryInfo?.let { map[MemoryEvent.KEY_TIMING_MEMORY] = it.toMap() }
        criticalMemoryInfo?.let { map[MemoryEvent.KEY_CRITICAL_MEMORY] = it.toMap() }
        map[MemoryEvent.KEY_THREAD] = threadInfo.toMap()
        map[MemoryEvent.KEY_FD] = fdInfo.toMap()
        map[MemoryEvent.KEY_OOM] = oomInfo.toMap()
        pageName?.let { map[MemoryEvent.KEY_PAGE_NAME] = it }
        map[BaseEvent.KEY_REPORT_TYPE] = BaseEvent.ReportType.APM.value
        return map
    }

    class Builder {
        private var mPageName: String? = null
        private var mTimingMemoryInfo: TimingMemoryInfo? = null
        private var mCriticalMemoryInfo: CriticalMemoryInfo? = null

        /**
         * These three have no defaults and build reads them, so calling build before
         * setThreadInfo, setFdInfo and setOOMInfo throws UninitializedPropertyAccessException.
         */
        private lateinit var mThreadInfo: ThreadInfo
        private lateinit var mFdInfo: FdInfo
        private lateinit var mOOMInfo: OOMInfo

        fun setPageName(pageName: String?): Builder {
            this.mPageName = pageName
            return this
        }

        fun setTimingMemoryInfo(timingMemoryInfo: TimingMemoryInfo): Builder {
            this.mTimingMemoryInfo = timingMemoryInfo
            return this
        }

        fun setCriticalMemoryInfo(criticalMemoryInfo: CriticalMemoryInfo): Builder {
            this.mCriticalMemoryInfo = criticalMemoryInfo
            return this
        }

        fun setThreadInfo(threadInfo: ThreadInfo): Builder {
            this.mThreadInfo = threadInfo
            return this
        }

        fun setFdInfo(fdInfo: FdInfo): Builder {
            this.mFdInfo = fdInfo
            return this
        }

        fun setOOMInfo(oomInfo: OOMInfo): Builder {
            this.mOOMInfo = oomInfo
            return this
        }

        fun build(): MemoryReportInfo {
            return MemoryReportInfo(
                mPageName,
                mTimingMemoryInfo,
                mCriticalMemoryInfo,
                mThreadInfo,
                mFdInfo,
                mOOMInfo
            )
        }
    }
}
