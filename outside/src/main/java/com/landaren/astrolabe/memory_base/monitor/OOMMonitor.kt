/*
 * Samples process memory on a looping handler and passes each snapshot to the timing, page and
 * critical reporters, which forward their results to the configured memory callback. Outside the
 * loop, more work is posted to the same handler: page updates when an activity is created or
 * destroyed, and critical reports when the system signals low memory or a trim, or when a notified
 * throwable's cause chain holds an OutOfMemoryError. startLoop hands the reporters their
 * configuration and starts the timing timer. Both startLoop and stopLoop do nothing outside the
 * main process.
 */
package com.landaren.astrolabe.memory_base.monitor

import android.app.Activity
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.util.Log
import com.landaren.astrolabe.log.getLog
import com.landaren.astrolabe.memory_base.Constants
import com.landaren.astrolabe.memory_base.config.OOMMonitorConfig
import com.landaren.astrolabe.memory_base.reporter.CriticalReporter
import com.landaren.astrolabe.memory_base.reporter.PageReporter
import com.landaren.astrolabe.memory_base.reporter.TimingReporter
import com.landaren.astrolabe.memory_base.track.MemoryTrackConstants
import com.landaren.astrolabe.memory_base.track.MemoryTrackManager
import com.landaren.astrolabe.memory_base.utils.MemoryUtils
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.astrolabe.utils.EmptyActivityLifecycleCallbacks
import com.landaren.astrolabe.utils.ThrowableNotifyManager
import com.landaren.astrolabe.utils.ThrowableObserver
import unnamed.LoopMonitor

class OOMMonitor : LoopMonitor<OOMMonitorConfig>(), ThrowableObserver {

    companion object {
        private const val TAG = "OOMMonitor"
    }

    private val timingReporter = TimingReporter()

    private val criticalReporter = CriticalReporter()

    private val pageReporter = PageReporter()

    init {
        // Registered at construction, before any startLoop call and without the main-process
        // check, so page events are posted even while the loop is stopped.
        BaseUtils.registerActivityLifecycleCallbacks(object : EmptyActivityLifecycleCallbacks() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // The posted task captures only the class name string, not the Activity itself.
                val activityName = activity.componentName.className
                getThreadHandler().post {
                    pageReporter.aggregatePageMemory(activityName)
                }
                getLog().i(TAG, "Page In:$activity")
            }

            override fun onActivityDestroyed(activity: Activity) {
                val activityName = activity.componentName.className
                getThreadHandler().post {
                    pageReporter.report(Constants.MEM_PAGE_DESTROY, activityName)
                }
                getLog().i(TAG, "Page Out:$activity")
            }
        })
    }

    /**
     * Registered on the config's context in startLoop. Each report it triggers takes a fresh
     * snapshot on the handler thread rather than on the calling thread.
     */
    private val memoryComponentCallback = object : ComponentCallbacks2 {

        override fun onConfigurationChanged(newConfig: Configuration) {

        }

        override fun onLowMemory() {
            getThreadHandler().post {
                val memoryTotalInfo = MemoryUtils.getMemoryTotalInfo()
                criticalReporter.reportSystemMemory(
                    memoryTotalInfo,
                    Constants.MEM_CRITICAL_LOW_MEMORY
                )
            }
        }

        override fun onTrimMemory(level: Int) {
            // TRIM_MEMORY_UI_HIDDEN only means the app's UI went to the background, so it is not
            // reported. Every other trim level produces a trim report.
            if (level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
                getThreadHandler().post {
                    val memoryTotalInfo = MemoryUtils.getMemoryTotalInfo()
                    criticalReporter.reportSystemMemory(
                        memoryTotalInfo,
                        Constants.MEM_CRITICAL_TRIM_MEMORY
                    )
                }
            }
        }

    }

    override fun startLoop(clearQueue: Boolean, postAtFront: Boolean, delayMillis: Long) {
        // Returning here also skips super.startLoop, so other processes never sample memory.
        if (!BaseUtils.isMainProcess()) {
            return
        }
        ThrowableNotifyManager.addThrowableObserver(this@OOMMonitor)
        val monitorConfig = mMonitorConfig
        // With no config, the reporters stay unconfigured and the timer does not start, but the
        // loop still runs.
        if (monitorConfig != null) {
            monitorConfig.context?.run {
                // Unregistering first keeps a repeated startLoop from registering the same
                // callback twice.
                unregisterComponentCallbacks(memoryComponentCallback)
                registerComponentCallbacks(memoryComponentCallback)
            }
            criticalReporter.initOOMMonitorConfig(monitorConfig)
            pageReporter.setMemoryCallback(monitorConfig.memoryCallback)
            timingReporter.setMemoryCallback(monitorConfig.memoryCallback)
            timingReporter.startReportTimer(monitorConfig.reportInterval)
        }
        super.startLoop(clearQueue, postAtFront, delayMillis)
    }

    override fun stopLoop() {
        if (!BaseUtils.isMainProcess()) {
            return
        }
        ThrowableNotifyManager.removeThrowableObserver(this@OOMMonitor)
        super.stopLoop()
        timingReporter.stopReportTimer()
    }

    /**
     * A null config makes the !! throw. The catch then falls back to the default interval.
     */
    override fun getLoopInterval(): Long = try {
        mMonitorConfig!!.loopInterval
    } catch (e: Throwable) {
        Log.e("BaseUtils", "Throwable:$e")
        LoopMonitor.DEFAULT_LOOP_INTERVAL
    }

    /**
     * Each tick takes one snapshot and shares it with all reporters. The critical reporter's
     * interval counters are updated before its threshold check. Any throwable returns Terminate
     * instead of Continue.
     */
    override fun call(): LoopState {
        return try {
            val memoryInfo = MemoryUtils.getMemoryTotalInfo()
            timingReporter.aggregateTimingMemory(memoryInfo)
            pageReporter.aggregatePageMemory(memoryInfo, BaseUtils.currentActivityName)
            criticalReporter.updateLoopIntervalCurrents()
            criticalReporter.reportCriticalMemory(memoryInfo)
            LoopState.Continue
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            LoopState.Terminate
        }
    }

    override fun getThreadHandler(): Handler {
        return getLoopHandler()
    }

    /**
     * findOOM follows the cause chain up to a fixed depth. For example, a RuntimeException caused
     * by an OutOfMemoryError still triggers a report. The snapshot is taken later on the handler,
     * not at the throw site. runCatching sends any failure here to MemoryTrackManager instead of
     * throwing it back to the notifier.
     */
    override fun notifyThrowable(t: Thread, e: Throwable) {
        runCatching {
            val oom = e.findOOM()
            if (oom != null) {
                getThreadHandler().post {
                    val memoryTotalInfo = MemoryUtils.getMemoryTotalInfo()
                    criticalReporter.reportSystemMemory(
                        memoryTotalInfo,
                        Constants.MEM_CRITICAL_OOM
                    )
                }
            }
        }.onFailure {
            MemoryTrackManager.report(
                MemoryTrackConstants.MEMORY_OOM_CATCH_ERROR,
                it
            )
        }
    }

}
