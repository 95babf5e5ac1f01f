package com.landaren.combo.net

import okhttp3.Headers

/**
 * An HTTP answer with its body converted by the client's converter (null when the status is not
 * 2xx or the body is empty).
 */
class Response<T>(
    val code: Int,
    val message: String,
    val headers: Headers,
    val body: T?,
    val errorBody: String?
) {
    val isSuccessful: Boolean get() = code in 200..299
}
