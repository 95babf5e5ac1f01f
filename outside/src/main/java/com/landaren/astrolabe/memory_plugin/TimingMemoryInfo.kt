/*
 * Carries an optional critical type, a count, and Java and overall average, minimum and maximum
 * memory-use figures, and turns them into a flat map. Values are set through the Builder, fixed by
 * build and read out by toMap, whose result MemoryReportInfo nests under its timing key.
 */
package com.landaren.astrolabe.memory_plugin

import com.landaren.astrolabe.memory_base.data.IMap

//定时内存监控信息
class TimingMemoryInfo(
    val criticalType: String?,
    val pageTimingCount: Int,
    val javaAvgMemoryUsed: Long,
    val javaMinMemoryUsed: Long,
    val javaMaxMemoryUsed: Long,
    val avgMemoryUsed: Long,
    val minMemoryUsed: Long,
    val maxMemoryUsed: Long
) : IMap {

    override fun toMap(): Map<String, Any> {
        val map = mutableMapOf<String, Any>()
        // A null criticalType is omitted, so the key is absent rather than mapped to null.
        criticalType?.let { map[MemoryEvent.KEY_CRITICAL_TYPE] = it }
        map[MemoryEvent.KEY_PAGE_TIMING_COUNT] = pageTimingCount
        // Each Long figure is written as its decimal string while pageTimingCount stays an Int.
        // For example, javaAvgMemoryUsed 52428800 becomes "52428800", so readers of the map must
        // parse these six values back into numbers.
        map[MemoryEvent.KEY_JAVA_AVG_MEMORY_USED] = javaAvgMemoryUsed.toString()
        map[MemoryEvent.KEY_JAVA_MIN_MEMORY_USED] = javaMinMemoryUsed.toString()
        map[MemoryEvent.KEY_JAVA_MAX_MEMORY_USED] = javaMaxMemoryUsed.toString()
        map[MemoryEvent.KEY_AVG_MEMORY_USED] = avgMemoryUsed.toString()
        map[MemoryEvent.KEY_MIN_MEMORY_USED] = minMemoryUsed.toString()
        map[MemoryEvent.KEY_MAX_MEMORY_USED] = maxMemoryUsed.toString()
        return map
    }

    class Builder {
        /**
         * Defaults are null and zero. A build with no setters gives a map without the critical
         * type key, a count of 0 and six "0" strings.
         */
        private var mCriticalType: String? = null
        private var mPageTimingCount = 0
        private var mJavaAvgMemoryUsed: Long = 0
        private var mJavaMinMemoryUsed: Long = 0
        private var mJavaMaxMemoryUsed: Long = 0
        private var mAvgMemoryUsed: Long = 0
        private var mMinMemoryUsed: Long = 0
        private var mMaxMemoryUsed: Long = 0

        fun setCriticalType(criticalType: String?): Builder {
            this.mCriticalType = criticalType
            return this
        }

        fun setPageTimingCount(pageTimingCount: Int): Builder {
            this.mPageTimingCount = pageTimingCount
            return this
        }

        fun setJavaAvgMemoryUsed(javaAvgMemoryUsed: Long): Builder {
            this.mJavaAvgMemoryUsed = javaAvgMemoryUsed
            return this
        }

        fun setJavaMinMemoryUsed(javaMinMemoryUsed: Long): Builder {
            this.mJavaMinMemoryUsed = javaMinMemoryUsed
            return this
        }

        fun setJavaMaxMemoryUsed(javaMaxMemoryUsed: Long): Builder {
            this.mJavaMaxMemoryUsed = javaMaxMemoryUsed
            return this
        }

        fun setAvgMemoryUsed(avgMemoryUsed: Long): Builder {
            this.mAvgMemoryUsed = avgMemoryUsed
            return this
        }

        fun setMinMemoryUsed(minMemoryUsed: Long): Builder {
            this.mMinMemoryUsed = minMemoryUsed
            return this
        }

        fun setMaxMemoryUsed(maxMemoryUsed: Long): Builder {
            this.mMaxMemoryUsed = maxMemoryUsed
            return this
        }

        /**
         * Every field is a primitive or a String, so the Builder can be changed or reused after
         * build without affecting a TimingMemoryInfo already built.
         */
        fun build(): TimingMemoryInfo {
            return TimingMemoryInfo(
                mCriticalType,
                mPageTimingCount,
                mJavaAvgMemoryUsed,
                mJavaMinMemoryUsed,
                mJavaMaxMemoryUsed,
                mAvgMemoryUsed,
                mMinMemoryUsed,
                mMaxMemoryUsed
            )
        }
    }
}
