/*
 * Holds per-page summary figures for heap and PSS use, plus descriptor and thread counts.
 */
package com.landaren.astrolabe.memory_base.data

class TimeMemoryInfo {

    var pageName: String? = null

    var javaHeapAvgUsed = 0L
    /**
     * Any real reading is below Long.MAX_VALUE, so the first sample always wins a minimum
     * comparison.
     */
    var javaHeapMinUsed = Long.MAX_VALUE
    var javaHeapMaxUsed = 0L

    var pssAvgUsed = 0L
    var pssMinUsed = Long.MAX_VALUE
    var pssMaxUsed = 0L

    var pageTimingCount = 0

    var fdNum: Int = 0

    var threadNum: Int = 0

    var javaThreadNum: Int = 0
}
