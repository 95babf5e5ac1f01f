/*
 * Gathers one memory sample for a page into a single object. The sample covers Java and native
 * heap sizes, the file-descriptor count, thread counts and optional virtual, debug and device
 * sub-reports. Callers fill a Builder through chained setters and then call build. The private
 * constructor copies each builder field once, so setting Builder fields afterwards does not change
 * an object already built. After construction only the extras map can still change, and only
 * through putExtra.
 */
package com.landaren.astrolabe.memory_base.data

class MemoryInfo private constructor(builder: Builder) : IMap {

    /**
     * Stays null until the first accepted putExtra, so samples without extras carry no map.
     */
    private var extras: MutableMap<String, String>? = null

    val pageName: String? = builder.mPageName

    val javaHeapMax: Long = builder.mJavaHeapMax
    val javaHeapUsed: Long = builder.mJavaHeapUsed
    val javaHeapFree: Long = builder.mJavaHeapFree

    val nativeHeapMax: Long = builder.mNativeHeapMax
    val nativeHeapUsed: Long = builder.mNativeHeapUsed
    val nativeHeapFree: Long = builder.mNativeHeapFree

    val fdNum = builder.mFdNum

    val javaThreadNum: Int = builder.mJavaThreadNum
    val threadNum: Int = builder.mThreadNum

    /**
     * Null when no sub-report was given to the Builder, and the same holds for the debug and
     * device reports below.
     */
    val virtualMemoryInfo: VirtualMemoryInfo? = builder.mVirtualMemoryInfo

    val debugMemoryInfo: DebugMemoryInfo? = builder.mDebugMemoryInfo

    val deviceMemoryInfo: DeviceMemoryInfo? = builder.mDeviceMemoryInfo

    fun putExtra(key: String?, value: String?) {
        // A null key or value is dropped without error, so the map holds only non-null strings. A
        // repeated key overwrites the earlier value.
        if (key == null || value == null) return
        if (extras == null) extras = mutableMapOf()
        extras?.put(key, value)
    }

    override fun toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()

        return result
    }

    /**
     * Any field left unset keeps its default of zero or null.
     */
    class Builder {

        var mPageName: String? = null
        var mJavaHeapMax: Long = 0L
        var mJavaHeapUsed: Long = 0L
        var mJavaHeapFree: Long = 0L
        var mNativeHeapMax: Long = 0L
        var mNativeHeapUsed: Long = 0L
        var mNativeHeapFree: Long = 0L
        var mFdNum = 0
        var mJavaThreadNum = 0
        var mThreadNum = 0
        var mVirtualMemoryInfo: VirtualMemoryInfo? = null
        var mDebugMemoryInfo: DebugMemoryInfo? = null
        var mDeviceMemoryInfo: DeviceMemoryInfo? = null

        fun setPageName(pageName: String?): Builder {
            mPageName = pageName
            return this
        }

        fun setJavaHeapMax(javaHeapMax: Long): Builder {
            mJavaHeapMax = javaHeapMax
            return this
        }

        fun setJavaHeapUsed(javaHeapUsed: Long): Builder {
            mJavaHeapUsed = javaHeapUsed
            return this
        }

        fun setJavaHeapFree(javaHeapFree: Long): Builder {
            mJavaHeapFree = javaHeapFree
            return this
        }

        fun setNativeHeapMax(nativeHeapMax: Long): Builder {
            mNativeHeapMax = nativeHeapMax
            return this
        }

        fun setNativeHeapUsed(nativeHeapUsed: Long): Builder {
            mNativeHeapUsed = nativeHeapUsed
            return this
        }

        fun setNativeHeapFree(nativeHeapFree: Long): Builder {
            mNativeHeapFree = nativeHeapFree
            return this
        }

        fun setFdNum(fdNum: Int): Builder {
            mFdNum = fdNum
            return this
        }

        fun setJavaThreadNum(javaThreadNum: Int): Builder {
            mJavaThreadNum = javaThreadNum
            return this
        }

        fun setThreadNum(threadNum: Int): Builder {
            mThreadNum = threadNum
            return this
        }

        fun setVirtualMemoryInfo(virtualMemoryInfo: VirtualMemoryInfo?): Builder {
            mVirtualMemoryInfo = virtualMemoryInfo
            return this
        }

        fun setDebugMemoryInfo(debugMemoryInfo: DebugMemoryInfo?): Builder {
            mDebugMemoryInfo = debugMemoryInfo
            return this
        }

        fun setDeviceMemoryInfo(deviceMemoryInfo: DeviceMemoryInfo?): Builder {
            mDeviceMemoryInfo = deviceMemoryInfo
            return this
        }

        /**
         * Each call makes a new MemoryInfo from the current fields, so one Builder can yield
         * several samples. For example, build, then setFdNum(12), then build again gives fdNum 0
         * and then 12.
         */
        fun build(): MemoryInfo {
            return MemoryInfo(this)
        }
    }
}
