package com.torvinor.module.ua

import com.landaren.combo.info.SDKInfo

/**
 * The agreement module's settings: environment, app id and language (set through
 * UserAgreementHandler.setEnv / setLanguage), and the channel and game the SDK was built for.
 */
object UAContext {
    @Volatile
    var env: Int = 0

    @Volatile
    var appId: String = ""

    @Volatile
    var language: String = "en"

    fun getChannelId(): Any = SDKInfo.getChannelId()

    fun getGameBiz(): String = SDKInfo.gameBiz()
}
