package com.torvinor.module.passport.platform.os.abtest

/** The A/B group of the Japan and Korea verification pages. */
class ABJpAndKrVerifyConfigEntity(val verifyType: JpAndKrVerifyType) {

    enum class JpAndKrVerifyType {
        /** The passport pages, opened with the player's login. */
        PASSPORT,

        /** The older pages, which take the account id and token in their URL. */
        MDK
    }
}
