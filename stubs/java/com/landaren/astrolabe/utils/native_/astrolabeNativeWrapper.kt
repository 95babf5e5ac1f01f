/*
 * Stand-in for the APM's native library (its JNI wrapper), which cannot be had here. It keeps
 * the config and privacy switches it is given, answers the occur time from the device clock,
 * and uploads an attachment file in chunks to the report server (the same setting, combo.host,
 * as the events).
 */
package com.landaren.astrolabe.utils.native_

import android.app.Application
import com.landaren.astrolabe.core.event.ApmServiceInfo
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object astrolabeNativeWrapper {
    /** What the native side was told, by name. */
    val config = LinkedHashMap<String, String>()
    @Volatile
    var customData: String = ""
        private set
    @Volatile
    var ftcSwitch = -1
        private set
    @Volatile
    var lrsag = -1
        private set
    @Volatile
    var started = false
        private set

    @Synchronized
    fun init(app: Application, config: AstrolabeConfig) {
        this.config["PackageName"] = app.packageName
        this.config.putAll(config.values)
    }

    fun startPlugin() {
        started = true
    }

    @Synchronized
    fun setConfig(config: AstrolabeConfig) {
        this.config.putAll(config.values)
    }

    fun setCustomData(json: String) {
        customData = json
    }

    fun setFtcSwitch(value: Int) {
        ftcSwitch = value
    }

    fun setLrsag(value: Int) {
        lrsag = value
    }

    fun getOccurTimeString(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH).format(Date())

    /**
     * Uploads file_path in chunks of preferred_chunk_size bytes, each tried up to
     * max_retry_count times with max_large_file_chunk_timeout seconds each: 0 when every chunk
     * was taken (retcode 0), else -1.
     */
    fun uploadFileByChunks(json: String): Int {
        val params = JSONObject(json)
        val file = File(params.getString("file_path"))
        if (!file.isFile) return -1
        val chunkSize = params.optInt("preferred_chunk_size", 2 * 1024 * 1024).coerceAtLeast(1)
        val tries = params.optInt("max_retry_count", 3).coerceAtLeast(1)
        val client = OkHttpClient.Builder()
            .callTimeout(params.optLong("max_large_file_chunk_timeout", 15), TimeUnit.SECONDS).build()
        val bytes = file.readBytes()
        val total = ((bytes.size + chunkSize - 1) / chunkSize).coerceAtLeast(1)
        for (index in 0 until total) {
            val chunk = bytes.copyOfRange(index * chunkSize, minOf(bytes.size, (index + 1) * chunkSize))
            val url = ApmServiceInfo.host() + "/apm/attachment?app_id=" + enc(params.optString("app_id")) +
                "&msg_id=" + enc(params.optString("msg_id")) + "&file_name=" + enc(file.name) +
                "&index=$index&total=$total"
            val ok = (1..tries).any {
                runCatching {
                    client.newCall(Request.Builder().url(url)
                        .post(chunk.toRequestBody(OCTETS)).build()).execute().use { response ->
                        response.isSuccessful && JSONObject(response.body?.string().orEmpty()).optInt("retcode", -1) == 0
                    }
                }.getOrDefault(false)
            }
            if (!ok) return -1
        }
        return 0
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private val OCTETS = "application/octet-stream".toMediaType()
}
