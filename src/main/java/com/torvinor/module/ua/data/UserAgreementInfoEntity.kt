package com.torvinor.module.ua.data

import com.google.gson.annotations.SerializedName

/** The agreement server's answer to a version check: the current version and whether it differs. */
class UserAgreementInfoEntity {
    var modified: Boolean = false

    @SerializedName("user_agreement")
    var userAgreement: UserAgreementEntity = UserAgreementEntity()
}
