/*
 * String keys that label memory events: page destruction, critical states (native, Java and device
 * thresholds, FD, OOM, trim and low memory), a common key and the names of periodic samples.
 */
package com.landaren.astrolabe.memory_base

object Constants {

    /**
     * 页面销毁
     */
    const val MEM_PAGE_DESTROY = "PageDestroy"

    /**
     * 临界状态分类
     */
    const val MEM_CRITICAL_NATIVE_MEMORY = "MemoryThreshold"
    const val MEM_CRITICAL_NATIVE_THREAD = "ThreadThreshold"
    const val MEM_CRITICAL_JAVA_MEMORY = "JavaMemoryThreshold"
    const val MEM_CRITICAL_JAVA_THREAD = "JavaThreadThreshold"
    const val MEM_CRITICAL_DEVICE_MEMORY = "DeviceMemoryThreshold"
    const val MEM_CRITICAL_OOM = "OOM"
    const val MEM_CRITICAL_FD = "FDThreshold"
    const val MEM_CRITICAL_TRIM_MEMORY = "TrimMemory"
    const val MEM_CRITICAL_LOW_MEMORY = "LowMemory"

    const val MEM_COMMON = "Common"

    // 定时监控分类
    const val JAVA_HEAP_USED = "java_heap_used"
    const val JAVA_HEAP_MIN_USED = "java_heap_min_used"
    const val JAVA_HEAP_MAX_USED = "java_heap_max_used"
    const val JAVA_HEAP_MAX = "java_heap_max"
    const val JAVA_HEAP_FREE = "java_heap_free"

    /**
     * Native-heap keys mirror the Java-heap set above: used, min used, max used, max and free.
     */
    const val NATIVE_HEAP_USED = "native_heap_used"
    const val NATIVE_HEAP_MIN_USED = "native_heap_min_used"
    const val NATIVE_HEAP_MAX_USED = "native_heap_max_used"
    const val NATIVE_HEAP_MAX = "native_heap_max"
    const val NATIVE_HEAP_FREE = "native_heap_free"

    /**
     * Count keys for total threads, Java threads and file descriptors.
     */
    const val THREAD_NUM = "thread_num"
    const val JAVA_THREAD_NUM = "java_thread_num"
    const val FD_NUM = "fd_num"
}
