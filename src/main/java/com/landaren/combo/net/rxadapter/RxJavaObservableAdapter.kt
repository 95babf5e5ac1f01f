package com.landaren.combo.net.rxadapter

import com.landaRen.support.http.APIException
import com.landaren.combo.common.BaseResponse
import com.landaren.combo.net.ICall
import com.landaren.combo.net.Response
import rx.Observable

/**
 * Turns a call into an Observable that sends it when subscribed, on the subscribing thread.
 * A status other than 2xx ends in [HttpException].
 */
object RxJavaObservableAdapter {

    /**
     * The data of the `{retcode, message, data}` envelope; a retcode other than 0 ends in
     * [APIException] with that code and message. A body without the envelope is given as it is.
     */
    @JvmStatic
    fun <T> adapt(call: ICall<T>): Observable<T> = send(call).map { body ->
        @Suppress("UNCHECKED_CAST")
        if (body is BaseResponse<*>) {
            if (!body.isSuccess) {
                throw APIException(body.retCode, body.message())
            }
            body.data as T
        } else {
            body as T
        }
    }

    /** The envelope itself, whatever its retcode. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> adaptWithBaseResponse(call: ICall<T>): Observable<BaseResponse<T>> =
        send(call).map { it as BaseResponse<T> }

    /** The answer itself, with its headers and its envelope whatever its retcode. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> adaptWithResponse(call: ICall<T>): Observable<Response<BaseResponse<T>>> = Observable.fromCallable {
        val response = call.execute()
        if (!response.isSuccessful) {
            throw HttpException(response)
        }
        response as Response<BaseResponse<T>>
    }

    private fun <T> send(call: ICall<T>): Observable<Any?> = adaptWithResponse(call).map { it.body }
}
