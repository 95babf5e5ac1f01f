package com.landaren.combo.base

/**
 * Routes the game's calls to one module. A negative index means the game wants no answer.
 */
interface IComboDispatcher {
    fun invoke(functionName: String, params: String?, index: Int)

    fun invokeReturn(functionName: String, params: String?): String
}
