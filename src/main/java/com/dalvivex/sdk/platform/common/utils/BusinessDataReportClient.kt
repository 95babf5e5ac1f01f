package com.dalvivex.sdk.platform.common.utils

import java.io.Serializable

/**
 * Reports the steps of one business flow (a payment) to the event log: each report carries the
 * scene, its stage (starting, success, failure), the message and the data set so far.
 */
class BusinessDataReportClient(private val business: String) : Serializable {

    private val data = LinkedHashMap<String, String>()

    fun setData(pair: Pair<String, String>) {
        data[pair.first] = pair.second
    }

    fun reportStarting(scene: String, message: String?) {
        report(scene, "starting", message, null)
    }

    fun reportSuccess(scene: String, message: String, vararg extra: String?) {
        report(scene, "success", message, extra.filterNotNull().joinToString(" | ").ifEmpty { null })
    }

    fun reportFailure(scene: String, t: Throwable?, message: String, extra: String? = null) {
        report(scene, "failure", message + (t?.message ?: ""), extra)
    }

    private fun report(scene: String, stage: String, message: String?, extra: String?) {
        val attributes = KibanaDataReportUtils.create()
        attributes["business"] = business
        attributes["scene"] = scene
        attributes["stage"] = stage
        attributes.putAll(data)
        extra?.let { attributes["extra"] = it }
        KibanaDataReportUtils.handleMessage(attributes, message)
    }

    companion object {
        private const val serialVersionUID = 1L
    }
}
