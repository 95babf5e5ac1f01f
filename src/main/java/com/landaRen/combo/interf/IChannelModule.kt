package com.landaren.combo.interf

/** The account channel module: the SDK's login module. */
interface IChannelModule {
    fun getPassportAppId(): String
}
