package com.landaren.combo.net

import java.lang.reflect.Type

/** Turns the text of a response body into the object a caller asked for. */
fun interface ResponseConverter {
    fun convert(body: String): Any?
}

/** Gives the converter for a type, or null to leave the type to the next factory. */
fun interface ResponseConverterFactory {
    fun converter(type: Type): ResponseConverter?
}

/** Adjusts the OkHttp client that a [NetClient] is built on. */
fun interface ClientConfigProvider {
    fun configure(builder: okhttp3.OkHttpClient.Builder): okhttp3.OkHttpClient.Builder
}
