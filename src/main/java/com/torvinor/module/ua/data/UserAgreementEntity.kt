package com.torvinor.module.ua.data

/** One version of the agreement, as the agreement server names it. */
class UserAgreementEntity {
    var appid: Long = 0L
    var language: String = ""
    var major: Long = 0L
    var minimum: Long = 0L

    override fun toString(): String = "UserAgreementEntity(appid=$appid, language=$language, major=$major, minimum=$minimum)"
}
