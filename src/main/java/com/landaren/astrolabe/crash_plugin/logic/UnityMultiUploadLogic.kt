package com.landaren.astrolabe.crash_plugin.logic

import com.landaren.astrolabe.crash_plugin.track.CrashTrackConstants
import com.landaren.astrolabe.crash_plugin.track.CrashTrackManager
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.astrolabe.utils.md5
import xcrash.TombstoneManager
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * A Unity game can leave two tombstones for one crash (the engine's handler and ours, one
 * after the other). Each crash's stack is recorded in SharedPreferences "crash_record" (md5 of
 * the stack to its crash time in ms); a tombstone with the same stack and another crash time
 * within [WINDOW_MS] is the second copy: it is deleted and not sent.
 */
object UnityMultiUploadLogic {
    private const val TAG = "UnityMultiUploadLogic"
    private const val SP_NAME = "crash_record"
    private const val WINDOW_MS = 10_000L

    /** True when this tombstone is a duplicate and was dropped. */
    fun doUnityMultiUploadLogic(logPath: String, map: Map<String, String?>, isReStartUpload: Boolean): Boolean {
        val stack = map["java stacktrace"]?.takeIf { it.isNotBlank() } ?: map["backtrace"]?.takeIf { it.isNotBlank() }
            ?: return false
        val sp = BaseUtils.getCustomSPImpl(SP_NAME) ?: return false
        val crashTime = runCatching {
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH).parse(map["Crash time"] ?: "")?.time
        }.getOrNull() ?: System.currentTimeMillis()
        val key = md5(stack)
        val seen = sp.getLong(key, -1L)
        if (seen > 0 && seen != crashTime && Math.abs(crashTime - seen) <= WINDOW_MS) {
            log.w(TAG, "duplicate crash (restart upload: $isReStartUpload), delete $logPath")
            TombstoneManager.deleteTombstone(logPath)
            CrashTrackManager.instance.report(CrashTrackConstants.ERR_DELETE_UNITY_MULTI_CRASH)
            return true
        }
        sp.edit().putLong(key, crashTime).apply()
        return false
    }
}
