/*
 * Keeps one running TimeMemoryInfo, fed by aggregateTimingMemory, and reports it on a fixed period
 * from a java.util.Timer. Starting the timer cancels any earlier one, and each report is tagged
 * with the current activity name as its page.
 */
package com.landaren.astrolabe.memory_base.reporter

import com.landaren.astrolabe.memory_base.Constants
import com.landaren.astrolabe.memory_base.data.MemoryInfo
import com.landaren.astrolabe.memory_base.data.TimeMemoryInfo
import com.landaren.astrolabe.memory_base.track.MemoryTrackConstants
import com.landaren.astrolabe.memory_base.track.MemoryTrackManager
import com.landaren.astrolabe.memory_base.utils.MemoryUtils
import com.landaren.astrolabe.utils.BaseUtils
import java.util.Timer
import java.util.TimerTask

class TimingReporter : BaseReporter() {
    private var timer: Timer? = null
    private var timingMemoryInfo = TimeMemoryInfo()

    fun aggregateTimingMemory(memoryInfo: MemoryInfo) = MemoryUtils.aggregateTimingMemory(timingMemoryInfo, memoryInfo)

    /**
     * With a null interval the new timer has nothing scheduled; otherwise the first report comes
     * one interval after start, and a zero or negative interval makes schedule throw
     * IllegalArgumentException.
     */
    fun startReportTimer(reportInterval: Long?) {
        stopReportTimer()
        timer = Timer()
        reportInterval?.run {
            // a TimerTask can be scheduled only once, so each start gets a fresh one
            timer?.schedule(newReportTask(), this, this)
        }
    }

    private fun newReportTask() = object : TimerTask() {
        // Runs on the Timer's own thread; failures go to MemoryTrackManager instead of escaping,
        // since an escaping exception would stop the Timer thread.
        override fun run() {
            runCatching {
                timingMemoryInfo.pageName = BaseUtils.getCurrentActivityName()
                report(Constants.MEM_COMMON, timingMemoryInfo)
            }.onFailure {
                MemoryTrackManager.report(MemoryTrackConstants.MEMORY_TIME_UPLOAD_ERROR, it)
            }
        }
    }

    /**
     * A cancelled Timer cannot be reused, so the field is cleared and startReportTimer builds a
     * new one.
     */
    fun stopReportTimer() {
        timer?.cancel()
        timer = null
    }
}
