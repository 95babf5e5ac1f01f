package com.landaren.astrolabe.crash_plugin

/** Told of each crash: at once on the crashing thread, then after its upload task parsed it. */
interface CrashCallback {
    fun onSyncCrash(type: CrashType, logPath: String, emergency: String)

    fun onAsyncCrash(type: Enum<CrashType>, parsedMap: Map<String, String?>)
}
