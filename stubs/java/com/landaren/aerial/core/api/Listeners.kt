/*
 * Stand-in for the aerial attribution SDK's callbacks (see Aerial.kt in the folder above).
 */
package com.landaren.aerial.core.api

interface IAerialEventListener {
    fun onInitSuccess()

    fun onError(errorCode: Int, errorMessage: String)
}

/** Extra values that the SDK asks the app for, by name, when it reports. */
interface IExtraParamProvider {
    fun getExtraParam(param: String, defaultValue: String): String
}
