package com.dalvivex.sdk.platform.common.utils

import com.dalvivex.sdk.platform.config.SdkConfig
import com.dalvivex.sdk.platform.entity.AccountEntity

object AccountUtils {

    /** The signed-in account a payment is made for; null when nobody is signed in. */
    @JvmStatic
    fun getAccountInfo4Pay(): AccountEntity? =
        SdkConfig.getInstance().getCurrentAccountEntity()?.takeIf { !it.uid.isNullOrEmpty() }
}
