/*
 * Finishes a crash log after a crash is captured. crashHappen checks that the log file exists, has
 * appendExtraData gather device, app and user fields and write them into that file through
 * TombstoneManager, and, for crashes other than NATIVE, may record the file for attachment upload.
 * It then runs the caller's callback and reports a device-id mapping. Every failure along the way
 * is reported to CrashTrackManager.
 */
package com.landaren.astrolabe.crash_plugin

import android.content.Context
import android.text.TextUtils
import android.util.Base64
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentFileConfig
import com.landaren.astrolabe.crash_plugin.attachment.AttachmentUploadManager
import com.landaren.astrolabe.crash_plugin.track.CrashTrackConstants
import com.landaren.astrolabe.crash_plugin.track.CrashTrackManager
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.astrolabe.utils.Device
import com.landaren.astrolabe.utils.getProcessErrorInfo
import com.landaren.astrolabe.utils.md5
import com.landaren.astrolabe.utils.native_.astrolabeNativeWrapper
import xcrash.TombstoneManager
import java.io.File

class CrashHandler {
    companion object {
        private const val TAG = "CrashHandler"

        private const val PLAYER_LOG_LOCAL_RECORD_KEY = "apm-player-local-log-upload-key"

        private const val PLAYER_LOG_LOCAL_RECORD_SP = "apm-player-local-log-upload-sp"
    }

    fun crashHappen(
        context: Context?,
        logPath: String?,
        crashType: CrashType,
        customData: String,
        handleFinish: () -> Unit,
    ) {
        // A null or empty path ends the call early, so handleFinish is not invoked in this case.
        if (logPath.isNullOrEmpty()) {
            log.e(TAG, "logPath is empty: $logPath")
            CrashTrackManager.instance.report(CrashTrackConstants.ERR_EXTRA_DATA_APPEND_PATH_EMPTY)
            return
        }

        File(logPath).run {
            // handleFinish and the mapping report run only when the file exists; a missing file is
            // reported and nothing else happens.
            if (exists()) {
                appendExtraData(logPath, customData, crashType, context)

                // Native crashes never get an attachment record here.
                if (crashType != CrashType.NATIVE) {
                    if (AttachmentFileConfig.enableAttachmentUpload && !AttachmentFileConfig.uuid.isNullOrEmpty()) {
                        val uuid = AttachmentFileConfig.uuid ?: ""
                        if (uuid.isNotEmpty() && logPath.isNotEmpty()) {
                            // Links this crash log to the current uuid so that
                            // AttachmentUploadManager can pair the two.
                            AttachmentUploadManager.saveCrashRecord(
                                context,
                                logPath,
                                uuid
                            )
                        } else {
                            log.e("Attachment", "crashHappen: uuid or logPath is empty, uuid=$uuid, logPath=$logPath")
                        }
                    }
                }
                // This runs even when the metadata write failed, because appendExtraData catches
                // its own exceptions.
                handleFinish()
                // The mapping id is the md5 of the device id with the path appended; for example,
                // device "d1" and path "/x" hash the string "d1/x".
                CrashTrackManager.instance.reportDeviceIdMappingWithFileSize(logPath, (Device.deviceId + logPath).md5())
            } else {
                log.e(TAG, "logPath is not exists: $logPath")
                CrashTrackManager.instance.report(CrashTrackConstants.ERR_EXTRA_DATA_APPEND_FILE_NOT_EXIST)
            }
        }
    }

    private fun appendExtraData(
        logPath: String,
        customData: String,
        crashType: CrashType,
        context: Context?
    ) {
        // Values may be null; the map is passed as is to TombstoneManager.
        val params = hashMapOf<String, String?>()
        // If a getter throws partway, the fields stored before it are kept and are still written
        // by the second try block.
        try {
            params["OccurTimestamp"] = astrolabeNativeWrapper.getOccurTimeString()
            params["NetWork"] = Device.networkType
            params["FreeDiskSize"] = Device.App.freeDiskSize.toString()
            params["FreeMemory"] = Device.App.freeMemorySize.toString()
            params["PageHistory"] = BaseUtils.currentActivityPathInfo
            if (AttachmentFileConfig.enableAttachmentUpload) {
                val uuid = AttachmentFileConfig.uuid
                // A null uuid becomes an empty string, so the key is present whenever upload is
                // enabled.
                params["PlayerLogMsgId"] = uuid ?: ""
            }
            // Native crashes get only the five fields above plus PlayerLogMsgId; every other type
            // also gets build, device, app, user and custom data.
            if (crashType != CrashType.NATIVE) {
                params["BuildId"] = Params.App.buildId
                params["DeviceId"] = Device.deviceId
                params["Rom"] = Device.romName
                params["AppId"] = Params.App.appId
                // The device name is added only when the global flag allows it.
                if (Params.App.globalUseDeviceName()) {
                    params["DeviceName"] = Device.deviceName
                }
                params["SDKVersion"] = Astrolabe.sdkVersion
                params["CompileType"] = Params.App.compileType
                params["Area"] = Astrolabe.internalArea.value
                params["SymbolId"] = Params.App.symbolId
                params["LifecycleId"] = Params.App.lifecycleId
                params["UserDeviceId"] = Astrolabe.userDeviceId
                params["UserId"] = Astrolabe.userId
                params["Aid"] = Astrolabe.accountId
                params["Channel"] = Astrolabe.channel
                params["Region"] = Astrolabe.region
                params["CustomData"] = customData
            }
            if (crashType == CrashType.ANR) {
                // ANR details are added only when process error info is available, and each field
                // only when it is non-empty.
                getProcessErrorInfo(context)?.let {
                    if (!TextUtils.isEmpty(it.shortMsg)) {
                        params["Title"] = it.shortMsg

                    }
                    if (!TextUtils.isEmpty(it.tag)) {
                        params["Activity"] = it.tag

                    }
                    if (!TextUtils.isEmpty(it.longMsg)) {
                        // NO_WRAP keeps the encoded message on one line without breaks; the bytes
                        // come from the platform default charset, which is UTF-8 on Android.
                        params["LongMsg"] = Base64.encodeToString(
                            it.longMsg.toByteArray(),
                            Base64.NO_WRAP,
                        )

                    }
                }
            }
        } catch (error: Exception) {
            CrashTrackManager.instance.report(
                CrashTrackConstants.ERR_EXTRA_DATA_APPEND_PARAMS_GET_FAILED,
                error
            )
            log.e(
                TAG,
                "append metaData params failed",
                error
            )
        }
        // The write is kept separate so that a failure while collecting fields still leaves a
        // partial set to append.
        try {
            TombstoneManager.appendExtraData(logPath, params)
        } catch (error: Exception) {
            log.e(TAG, "write metaData failed", error)
            CrashTrackManager.instance.report(
                CrashTrackConstants.ERR_EXTRA_DATA_APPEND_WRITE_FILE_FILED,
                error
            )
        }

    }
}
