package com.landaren.combo.attribution.meta.utils

import com.torvinor.framework.utils.ComboLog
import com.landaren.combo.trace.H5LogProxy
import com.landaren.hotfix.runtime.patch.RuntimeDirector

object MetaLogUtil {
    @JvmField
    var m__m: RuntimeDirector? = null

    const val MODULE = "meta_app_events"

    /**
     * debug 日志
     *
     * @param message 日志内容
     */
    fun d(message: String) {
        val director = m__m
        if (director != null && director.isRedirect(0)) {
            director.invocationDispatch(0, this, message)
        } else {
            // Debug output stays local. Unlike i, w and e, it sends no alarm.
            ComboLog.d(message)
        }
    }

    /**
     * info 日志, kibana 告警
     *
     * @param message 日志内容
     * @param stage stage
     * @param tkCode tkcode
     */
    fun i(message: String, stage: String? = null, tkCode: Int = 0) {
        val director = m__m
        if (director != null && director.isRedirect(1)) {
            director.invocationDispatch(1, this, message, stage, tkCode)
        } else {
            ComboLog.i(message)
            // Every info line is also sent as an alarm, and tkCode is 0 when callers pass none.
            // The same holds for w and e.
            kibanaReport(message, tkCode, stage = stage)
        }
    }

    /**
     * warn 日志, kibana 告警
     *
     * @param message 日志内容
     * @param error 错误描述
     * @param stage stage
     * @param tkCode tkcode
     */
    fun w(message: String, stage: String? = null, error: String? = null, tkCode: Int = 0) {
        val director = m__m
        if (director != null && director.isRedirect(2)) {
            director.invocationDispatch(2, this, message, stage, error, tkCode)
        } else {
            ComboLog.w(message)
            kibanaReport(message, tkCode, stage = stage, error = error)
        }
    }

    /**
     * error 日志, kibana 告警
     *
     * @param message 日志内容
     * @param error 错误描述
     * @param stage stage
     * @param tkCode tkcode
     */
    fun e(message: String, stage: String? = null, error: String? = null, tkCode: Int = 0) {
        val director = m__m
        if (director != null && director.isRedirect(3)) {
            director.invocationDispatch(3, this, message, stage, error, tkCode)
        } else {
            ComboLog.e(message)
            kibanaReport(message, tkCode, stage = stage, error = error)
        }
    }

    /**
     * kibana 告警
     *
     * @param message 日志内容
     * @param tkCode tkcode
     * @param stage stage
     * @param error 错误描述
     */
    private fun kibanaReport(
        message: String = "",
        tkCode: Int = 0,
        stage: String? = null,
        error: String? = null
    ) {
        val director = m__m
        if (director != null && director.isRedirect(4)) {
            // Arguments go in this method's own parameter order, where tkCode comes second. In w
            // and e it comes last.
            director.invocationDispatch(4, this, message, tkCode, stage, error)
        } else {
            val info = HashMap<String, String>()
            info["module"] = MODULE
            info["msg"] = message
            // The error and stage keys are left out when null rather than stored empty. The module
            // and msg keys are always present.
            error?.let { info["error"] = error }
            stage?.let { info["stage"] = stage }
            H5LogProxy.alarm(tkCode, message, info)
        }
    }
}
