/*
 * Each report call only queues a task on a single daemon thread, so posts run one after another in
 * call order and the caller never waits. The task builds the body once and loops over its
 * attempts, setting code and message from each answer, until an attempt yields 0. The callback
 * then hears onSuccess, or onFailure with the code and message of the last attempt.
 */
package com.landaren.astrolabe.core.event

import android.app.Application
import com.landaren.astrolabe.core.plugin.IPlugin
import com.landaren.astrolabe.log.log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Posts each event's JSON to its URL over okhttp, one at a time off the caller's thread. The
 * server answers {retcode, message, data}; retcode 0 is success. Special and high-priority
 * events are tried up to three times, others once; then the event's callback learns the result.
 */
class ReportEventDispatch(private val app: Application) : IEventDispatch {

    override fun reportSpecial(plugin: IPlugin, event: BaseEvent) {
        // Special events always get MAX_TRIES attempts, whatever their priority.
        sender.execute { send(event, MAX_TRIES) }
    }

    override fun reportCommon(plugin: IPlugin, event: BaseEvent, isHighPriority: Boolean) {
        sender.execute { send(event, if (isHighPriority) MAX_TRIES else 1) }
    }

    private fun send(event: BaseEvent, tries: Int) {
        // The body is built once and reused for every attempt. A null body ends the send with
        // CODE_NO_BODY before any request is made.
        val body = event.getEvent()
        if (body == null) {
            event.baseCallback?.onFailure?.invoke(CODE_NO_BODY, "event could not be built")
            return
        }
        // Starts as CODE_NO_ANSWER. An attempt that throws keeps the code the previous attempt
        // left, so an exception on the first attempt reports -2.
        var code = CODE_NO_ANSWER
        var message: String? = null
        repeat(tries) { attempt ->
            try {
                client.newCall(
                    Request.Builder().url(event.getUrl())
                        .header("x-apm-package", app.packageName)
                        .post(body.toString().toRequestBody(JSON)).build()
                ).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    // A 2xx answer whose body is not JSON, or has no retcode, counts as -2. A
                    // non-2xx answer uses the HTTP status, for example 503, which can never equal
                    // the success value 0.
                    code = if (response.isSuccessful) {
                        runCatching { JSONObject(text).optInt("retcode", CODE_NO_ANSWER) }.getOrDefault(CODE_NO_ANSWER)
                    } else {
                        response.code
                    }
                    // When the body is not a JSON object, message falls back to the raw body text.
                    message = runCatching { JSONObject(text).optString("message") }.getOrDefault(text)
                }
            } catch (e: Exception) {
                message = e.toString()
            }
            // Only code 0 ends the loop early. For example, with 3 tries and answers 500, 500 and
            // then retcode 0, onSuccess is called after the third post.
            if (code == 0) {
                event.baseCallback?.onSuccess?.invoke()
                return
            }
            log.w(TAG, "report attempt ${attempt + 1}/$tries failed: $code $message")
        }
        event.baseCallback?.onFailure?.invoke(code, message)
    }

    private companion object {
        const val TAG = "ReportEventDispatch"
        const val MAX_TRIES = 3
        const val CODE_NO_BODY = -1
        const val CODE_NO_ANSWER = -2
        val JSON = "application/json; charset=utf-8".toMediaType()
        val client: OkHttpClient = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
        /**
         * The thread lives in the companion, so every instance shares it. It is a daemon thread
         * and does not keep the process alive.
         */
        val sender = Executors.newSingleThreadExecutor { Thread(it, "apm-report").apply { isDaemon = true } }
    }
}
