package com.landaren.combo.extern.api

/**
 * Routes the game's calls to one extern module. A negative callback id means no answer.
 */
interface IComboExternDispatcher {
    fun invoke(functionName: String, params: String?, callback: Int)

    fun invokeReturn(functionName: String, params: String?): String
}
