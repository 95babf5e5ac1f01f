/*
 * Describes one cached TikTok call as its kind plus an optional name and string parameters, and
 * renders it as a log line.
 */
package com.landaren.combo.attribution.tiktok

import com.landaren.combo.attribution.tiktok.utils.TikTokLogUtil
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

/**
 * 缓存区事件
 *
 * @param type [Type]类型
 */
data class CachedTikTokEvent(
    val type: Type,
    val eventName: String = "",
    val params : Map<String, String> = emptyMap()
) {
    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    enum class Type {
        EVENT,
        IDENTIFY,
        LOGIN;

        companion object {
            @JvmField
            var m__m: RuntimeDirector? = null
        }
    }

    fun log() :String {
        val director = m__m
        // Unless redirected, joins entries as key=value with ", " and passes only each value
        // through TikTokLogUtil.safelyLog, leaving keys as they are.
        return if (director != null && director.isRedirect(3)) {
            director.invocationDispatch(3, this, *ArrayHelper.EMPTY) as String
        } else {
            "CachedTikTokEvent# type:$type, eventName:$eventName, params:${params.entries.joinToString { (key, value) -> "$key=${TikTokLogUtil.safelyLog(value)}" }}"
        }
    }
}
