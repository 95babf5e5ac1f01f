/*
 * Collects memory samples per page name and sends a page's totals through BaseReporter.report,
 * then drops them. Each page has its own TimeMemoryInfo in a map, created on first use.
 * aggregatePageMemory folds a sample into that entry with MemoryUtils.aggregateTimingMemory and
 * counts the sample, and report closes the page's window.
 */
package com.landaren.astrolabe.memory_base.reporter

import android.util.Log
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.memory_base.data.MemoryInfo
import com.landaren.astrolabe.memory_base.data.TimeMemoryInfo
import com.landaren.astrolabe.memory_base.utils.MemoryUtils

class PageReporter : BaseReporter() {
    private val pageMemoryInfoMap: MutableMap<String, TimeMemoryInfo> = HashMap()
    /**
     * The entry is created on demand, so in practice the result is never null.
     */
    private fun getPageMemory(pageName: String): TimeMemoryInfo? {
        if (!pageMemoryInfoMap.containsKey(pageName)) {
            pageMemoryInfoMap[pageName] = TimeMemoryInfo()
        }
        return pageMemoryInfoMap[pageName]
    }

    /**
     * Takes its sample from MemoryUtils.memoryTotalInfo.
     */
    fun aggregatePageMemory(pageName: String) {
        this.aggregatePageMemory(MemoryUtils.memoryTotalInfo, pageName)
    }

    fun aggregatePageMemory(memoryInfo: MemoryInfo, pageName: String) {
        val pageTimingMemory = getPageMemory(pageName)
        MemoryUtils.aggregateTimingMemory(pageTimingMemory, memoryInfo)
        if (pageTimingMemory != null) {
            pageTimingMemory.pageTimingCount = pageTimingMemory.pageTimingCount + 1

            try {
                log.d(
                    "MemoryUtils",
                    ("javaHeapAvgUsed:" + pageTimingMemory.javaHeapAvgUsed + " javaHeapMaxUsed:" + pageTimingMemory.javaHeapMaxUsed
                            + "javaHeapMinUsed:" + pageTimingMemory.javaHeapMinUsed + " pssAvgUsed:" + pageTimingMemory.pssAvgUsed
                            + " pssMaxUsed:" + pageTimingMemory.pssMaxUsed + " pssMinUsed:" + pageTimingMemory.pssMinUsed)
                )
            } catch (e: Throwable) {
                Log.e("BaseUtils", "Throwable:$e")
            }
        }
    }

    fun report(type: String, pageName: String) {
        // A page that never got a sample is still reported, as an empty TimeMemoryInfo created by
        // getPageMemory.
        val pageTimingMemory = getPageMemory(pageName)
        if (pageTimingMemory != null) {
            pageTimingMemory.pageName = pageName
            super.report(type, pageTimingMemory)
        }
        // Removing the entry makes the next sample for this page start a new window.
        pageMemoryInfoMap.remove(pageName)
    }
}
