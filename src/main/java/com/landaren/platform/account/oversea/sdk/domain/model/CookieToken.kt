package com.landaren.platform.account.oversea.sdk.domain.model

/** The cookie token that a token exchange gives the web pages for the signed-in account. */
class CookieToken(val tokenStr: String, private val v2: Boolean) {

    /** A v2 token goes in the `_v2` cookies, with the account's mid. */
    fun isV2(): Boolean = v2

    fun isValid(): Boolean = tokenStr.isNotBlank()
}
