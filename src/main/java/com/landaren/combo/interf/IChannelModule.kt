package com.landaren.combo.interf

/** The account channel module: the SDK's login module, as the other areas read it. */
interface IChannelModule {
    /** The type of the signed-in account; "" when nobody is signed in. */
    val accountType: String

    /** The id of the signed-in account; "" when nobody is signed in. */
    val accountId: String

    fun getPassportAppId(): String
}
