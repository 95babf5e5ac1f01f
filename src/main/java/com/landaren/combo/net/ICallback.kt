package com.landaren.combo.net

/**
 * The answer of an enqueued [ICall]: the converted response, or the transport or conversion
 * failure.
 */
interface ICallback<T> {
    fun onResponse(call: ICall<T>, response: Response<T>)

    fun onFailure(call: ICall<T>, t: Throwable)
}
