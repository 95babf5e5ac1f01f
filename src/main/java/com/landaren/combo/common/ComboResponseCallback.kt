package com.landaren.combo.common

import com.landaRen.support.http.APIException
import com.landaren.combo.net.ICall
import com.landaren.combo.net.ICallback
import com.landaren.combo.net.Response
import com.landaren.combo.net.rxadapter.HttpException

/**
 * The answer of a [ComboNetClient] request, unwrapped from its `{retcode, message, data}`
 * envelope: [onSuccess] with the data when retcode is 0; otherwise [onFailure] with the retcode
 * ([APIException]), the HTTP status ([HttpException]), or -1 for a transport, parse or empty-body
 * failure.
 */
abstract class ComboResponseCallback<T> : ICallback<T> {

    abstract fun onSuccess(response: T?)

    abstract fun onFailure(errCode: Int, t: Throwable)

    override fun onResponse(call: ICall<T>, response: Response<T>) {
        if (!response.isSuccessful) {
            onFailure(response.code, HttpException(response))
            return
        }
        @Suppress("UNCHECKED_CAST")
        val envelope = response.body as? BaseResponse<T>
        when {
            envelope == null -> onFailure(-1, IllegalStateException("answer without {retcode, message, data}"))
            !envelope.isSuccess -> onFailure(envelope.retCode, APIException(envelope.retCode, envelope.message()))
            else -> onSuccess(envelope.data)
        }
    }

    override fun onFailure(call: ICall<T>, t: Throwable) {
        onFailure(-1, t)
    }
}
