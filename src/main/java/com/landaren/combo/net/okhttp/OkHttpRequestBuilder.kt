/*
 * Collects query parameters, headers and an optional JSON body, and build turns them into an
 * OkHttp Request. Each setter returns the builder so calls chain.
 */
package com.landaren.combo.net.okhttp

import com.google.gson.Gson
import okhttp3.Headers
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The request a caller adjusts before it is sent: a GET of the url until a body is given, which
 * makes it a POST of that body as JSON.
 */
class OkHttpRequestBuilder(url: String) {

    /**
     * toHttpUrl throws on a malformed url, so construction fails at once.
     */
    private val urlBuilder = url.toHttpUrl().newBuilder()
    private val headers = Headers.Builder()
    private var body: RequestBody? = null

    /**
     * set replaces any earlier value of that name, so in headers the later pair wins.
     */
    fun header(name: String, value: String): OkHttpRequestBuilder = apply { headers.set(name, value) }

    fun removeHeader(name: String): OkHttpRequestBuilder = apply { headers.removeAll(name) }

    fun headers(vararg pairs: Pair<String, String>): OkHttpRequestBuilder =
        apply { pairs.forEach { header(it.first, it.second) } }

    /**
     * Parameters are appended: a repeated name gives ?a=1&a=2.
     */
    fun queries(vararg pairs: Pair<String, String>): OkHttpRequestBuilder =
        apply { pairs.forEach { urlBuilder.addQueryParameter(it.first, it.second) } }

    fun post(params: Map<String, Any?>): OkHttpRequestBuilder = body(params)

    fun body(params: Map<String, Any?>): OkHttpRequestBuilder =
        apply { body = GSON.toJson(params).toRequestBody(JSON) }

    fun build(): Request {
        val builder = Request.Builder().url(urlBuilder.build()).headers(headers.build())
        // With no body, the builder's default GET stays.
        body?.let { builder.post(it) }
        return builder.build()
    }

    private companion object {
        val GSON = Gson()
        val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
