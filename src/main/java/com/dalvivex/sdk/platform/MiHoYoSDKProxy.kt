package com.dalvivex.sdk.platform

/**
 * The platform SDK's facade for the signed-in account, as the login module reads it.
 */
class MiHoYoSDKProxy private constructor() {

    /** The name of the signed-in account, as the game gave it; "" when nobody is signed in. */
    @Volatile
    var accountName: String = ""

    companion object {
        private val instance = MiHoYoSDKProxy()

        @JvmStatic
        fun getInstance(): MiHoYoSDKProxy = instance
    }
}
