/*
 * Defines the integer retcodes a server reply can carry: 0 for success and negative values for
 * failures. CommonResponse compares retCode against these values.
 */
package com.landaren.platform.account.oversea.sdk.internal.constant

internal object RetErrorCode {
    const val RET_SUCCESS = 0
    const val RET_TOKEN_INVALID = -100
    /**
     * The -31xx and -32xx values cover captcha, sign-in rejection, risk checks and account or
     * password problems.
     */
    const val RET_NEED_CAPTCHA = -3101
    const val RET_AIGIS_FAILED = -3102
    const val RET_LOGIN_REJECTED = -3104
    const val RET_PROTECTIVE_BAN = -3105
    const val RET_VN_REALNAME = -3264
    const val RET_RISK_NEED_VERIFY_FOR_NEW_DEVICE = -3239
    const val RET_RISK_NEED_VERIFY_FOR_OTHER_REASON = -3240
    const val RET_PASSWORD_WEAK = -3228
    const val RET_PASSWORD_NOT_SET = -3233
    const val RET_WRONG_ACCOUNT_PASSWORD = -3208
    const val RET_INVALID_VERIFY = -3003
    const val RET_EMAIL_REGISTERED = -3204
    const val RET_INVALID_VERIFICATION_CODE = -3205
    const val RET_ACCOUNT_BANNED = -3201
    const val RET_ACCOUNT_NOT_EXIST = -3203
    const val RET_REQUEST_TOO_FREQUENT = -3206
    /**
     * The -42xx values relate to age checks. Keep every value distinct, because two names sharing
     * a value would make their CommonResponse predicates true together.
     */
    const val RET_GENERAL_AGE_BAN = -4211
    const val RET_MINOR_AGE_BAN = -4210
    const val RET_AGE_VERIFY = -4212
    const val RET_AGE_VERIFY_THIRD_PARTY_REGISTER = -4213
    const val RET_AGE_GATE_INVALID_VERIFY = -4200
    const val RET_AGE_GATE_LOGIN_NEED_BIRTHDAY = -4227
    const val RET_AGE_GATE_LOGIN_GAME_PERMISSION_DENIED = -4228
    const val RET_AGE_GATE_INVALID_PAYLOAD = -4209
    const val RET_AGE_BLOCKED_APPEAL = -4225
}
