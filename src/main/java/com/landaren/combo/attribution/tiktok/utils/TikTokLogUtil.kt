/*
 * Writes stage-tagged info and error lines through ComboLog, and masks strings in non-debug builds
 * before they are logged.
 */
package com.landaren.combo.attribution.tiktok.utils

import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import com.landaRen.support.utils.ApplicationUtils

object TikTokLogUtil {
    const val TAG = "TikTokLogUtil"

    /**
     * 记录阶段日志。
     */
    fun info(stage: String, ext: Map<String, String> = emptyMap()) {
        // For example, stage "init" with ext {a=b} logs "TikTokLogUtil# stage=init ext={a=b}".
        // When the map is empty, the ext part is left out entirely.
        ComboLog.i("$TAG# stage=$stage" + if (ext.isEmpty()) "" else " ext=$ext")
    }

    /**
     * 记录阶段错误日志。
     */
    fun error(stage: String, message: String?) {
        ComboLog.e("$TAG# stage=$stage error=$message")
    }

    /**
     * 非调试包下把奇数位字符替换为 '*'，失败时返回空串。
     */
    fun safelyLog(value: String):String{
        return runCatching {
            if (ApplicationUtils.isDebug(ComboApplication.getContext())) {
                value
            } else {
                // Characters at odd indexes become '*', so "abcd" becomes "a*c*". An empty string
                // stays empty.
                value.mapIndexed{index,c ->
                    if((index % 2) != 0){
                        '*'
                    }else{
                        c
                    }
                }.joinToString("")
            }
        }.onFailure {
            // Only the exception message is logged, never the value being masked.
            ComboLog.e("$TAG# sanitize_failed error=${it.message}")
        }.getOrDefault("")

    }

}
