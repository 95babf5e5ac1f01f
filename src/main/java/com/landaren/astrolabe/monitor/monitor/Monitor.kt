/*
 * init stores the package name, area and area-sensitivity flag, and every tracking map is stamped
 * with them; until init runs they stay "" and false. The JSON body is built on the caller's
 * thread, so it carries the values at call time. The post itself runs on one daemon worker, which
 * reads the URL from ApmServiceInfo.host() at send time. A post that throws is only logged as a
 * warning.
 */
package com.landaren.astrolabe.monitor.monitor

import android.app.Application
import android.util.Log
import com.landaren.astrolabe.core.event.ApmServiceInfo
import com.landaren.astrolabe.log.log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.Executors

/**
 * The APM's self-monitoring: each tracking point (an error inside the SDK, a file size record)
 * is posted as JSON to the tracking endpoint of the report server, off the caller's thread.
 */
class Monitor private constructor() {
    @Volatile
    private var packageName = ""
    @Volatile
    private var area = ""
    @Volatile
    private var areaSensitive = false

    /**
     * The client is created on the first post, which happens on the worker thread.
     */
    private val client by lazy { OkHttpClient() }
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "apm-monitor").apply { isDaemon = true } }

    fun init(app: Application, area: String, areaSensitive: Boolean) {
        this.packageName = app.packageName
        this.area = area
        this.areaSensitive = areaSensitive
    }

    fun setArea(area: String) {
        this.area = area
    }

    fun monitor(tag: String, t: Throwable?, msg: String?, params: Map<String, String>) {
        // The three tracking keys are added after params, so they replace any params key with the
        // same name. A given msg wins over the throwable's message.
        monitor(params + mapOf(
            "report_tag" to tag,
            "error_msg" to (msg ?: t?.message ?: ""),
            "throwable" to (t?.let { Log.getStackTraceString(it) } ?: "")
        ))
    }

    fun monitor(params: Map<String, String>) {
        // package, area and area_sensitive are put last, so they overwrite any same-named entries
        // in params.
        val body = JSONObject(params).put("package", packageName).put("area", area)
            .put("area_sensitive", areaSensitive).toString()
        worker.execute {
            val url = ApmServiceInfo.host() + TRACK_PATH
            runCatching {
                // The response is closed without reading its status or body. Only an exception,
                // such as a connection failure, reaches onFailure.
                client.newCall(Request.Builder().url(url).post(body.toRequestBody(JSON))
                    .build()).execute().close()
            }.onFailure { log.w(TAG, "monitor post failed: $url", it) }
        }
    }

    companion object {
        private const val TAG = "Monitor"
        private const val TRACK_PATH = "/apm/track"
        private val JSON = "application/json; charset=utf-8".toMediaType()

        /**
         * Renaming the getter stops it from clashing on the JVM with the getInstance() function
         * below.
         */
        @get:JvmName("instance")
        val instance: Monitor by lazy { Monitor() }

        fun getInstance(): Monitor = instance
    }
}
