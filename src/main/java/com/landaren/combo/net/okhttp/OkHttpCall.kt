/*
 * Wraps one OkHttp call behind ICall. Both execute and enqueue go through newCall, which records
 * the live call so cancel can reach it. convert then reads the body once into a Response, using
 * the converter only on a 2xx status.
 */
package com.landaren.combo.net.okhttp

import android.os.Handler
import android.os.Looper
import com.landaren.combo.net.ICall
import com.landaren.combo.net.ICallback
import com.landaren.combo.net.Response
import com.landaren.combo.net.ResponseConverter
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.IOException

/**
 * An [ICall] on one OkHttp call. The request is built when the call is sent, so a bad URL fails
 * the call rather than the caller; an enqueued call answers on the main thread.
 */
internal class OkHttpCall<T>(
    private val client: OkHttpClient,
    private val converter: ResponseConverter,
    private val request: () -> Request
) : ICall<T> {

    /**
     * Set by newCall so that cancel can reach the call in flight; volatile so a cancel from
     * another thread sees it.
     */
    @Volatile
    private var call: Call? = null

    /**
     * Kept apart from call so that a cancel before sending still takes effect: newCall checks it.
     */
    @Volatile
    private var canceled = false

    override fun execute(): Response<T> = newCall().execute().use { convert(it) }

    override fun enqueue(callback: ICallback<T>) {
        // newCall runs the request lambda, so a throw while building is sent to the callback
        // instead of escaping enqueue.
        val call = try {
            newCall()
        } catch (e: Exception) {
            onMain { callback.onFailure(this, e) }
            return
        }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onMain { callback.onFailure(this@OkHttpCall, e) }
            }

            override fun onResponse(call: Call, response: okhttp3.Response) {
                // Conversion errors, such as a converter rejecting malformed text, reach onFailure
                // instead; use closes the response either way.
                val converted = try {
                    response.use { convert(it) }
                } catch (e: Exception) {
                    onMain { callback.onFailure(this@OkHttpCall, e) }
                    return
                }
                onMain { callback.onResponse(this@OkHttpCall, converted) }
            }
        })
    }

    override fun cancel() {
        canceled = true
        // Null before sending; the flag then cancels the call when newCall makes it.
        call?.cancel()
    }

    override fun isCanceled(): Boolean = canceled

    private fun newCall(): Call = client.newCall(request()).also {
        call = it
        // Covers a cancel that lands while this call is being made.
        if (canceled) it.cancel()
    }

    @Suppress("UNCHECKED_CAST")
    private fun convert(raw: okhttp3.Response): Response<T> {
        // A missing body reads as "". On a non-2xx status this text becomes errorBody.
        val text = raw.body?.string() ?: ""
        return if (raw.isSuccessful) {
            // An empty 2xx body (e.g. 204) gives a null body without calling the converter.
            Response(raw.code, raw.message, raw.headers, if (text.isEmpty()) null else converter.convert(text) as T?, null)
        } else {
            Response(raw.code, raw.message, raw.headers, null, text)
        }
    }

    private fun onMain(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post(block)
    }
}
