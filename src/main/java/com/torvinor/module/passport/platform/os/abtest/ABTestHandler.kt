package com.torvinor.module.passport.platform.os.abtest

/**
 * The passport's A/B groups, as the experiment service assigned them to this player. The service
 * client is not in this build, so nothing assigns a group: null, which means the default (the
 * passport pages).
 */
object ABTestHandler {

    @JvmStatic
    @Volatile
    var jpAndKrVerifyTypeConfig: ABJpAndKrVerifyConfigEntity? = null
}
