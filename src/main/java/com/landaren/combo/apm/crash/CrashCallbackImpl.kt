package com.landaren.combo.apm.crash

import com.landaren.astrolabe.crash_plugin.CrashCallback
import com.landaren.astrolabe.crash_plugin.CrashType
import com.torvinor.framework.utils.ComboLog

/** Writes each crash the plugin captured, and each it parsed for upload, to the SDK log. */
class CrashCallbackImpl : CrashCallback {
    override fun onSyncCrash(type: CrashType, logPath: String, emergency: String) {
        ComboLog.w("apm: ${type.name} crash captured, tombstone $logPath")
    }

    override fun onAsyncCrash(type: Enum<CrashType>, parsedMap: Map<String, String?>) {
        ComboLog.i("apm: ${type.name} crash parsed for upload, report id ${parsedMap["ReportId"]}")
    }
}
