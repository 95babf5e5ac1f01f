package com.landaren.combo.base

/**
 * The answer to one call of the game.
 */
interface IInvokeCallback {
    fun callbackSuccess(msg: String, data: Any? = null)

    fun callbackErrMsg(code: Int, msg: String, errMsg: String)

    fun callback(code: Int, msg: String)
}
