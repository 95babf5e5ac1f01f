/*
 * Wraps a server reply in a generic envelope holding a retcode, a message and typed data. It
 * offers one predicate per outcome so callers can branch without comparing numbers themselves.
 * Each predicate compares retCode with constants from RetErrorCode. Most predicates test a single
 * code, while needAgeVerify accepts any of three. No code is tested by two predicates and the
 * constants all differ, so at most one predicate is true for a given reply.
 */
package com.landaren.platform.account.oversea.sdk.data.remote.entity.common

import com.google.gson.annotations.SerializedName
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_ACCOUNT_BANNED
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_AGE_BLOCKED_APPEAL
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_AGE_GATE_INVALID_PAYLOAD
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_AGE_GATE_INVALID_VERIFY
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_AGE_GATE_LOGIN_GAME_PERMISSION_DENIED
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_AGE_GATE_LOGIN_NEED_BIRTHDAY
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_AGE_VERIFY
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_AGE_VERIFY_THIRD_PARTY_REGISTER
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_EMAIL_REGISTERED
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_GENERAL_AGE_BAN
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_INVALID_VERIFICATION_CODE
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_INVALID_VERIFY
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_LOGIN_REJECTED
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_NEED_CAPTCHA
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_PASSWORD_NOT_SET
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_PASSWORD_WEAK
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_PROTECTIVE_BAN
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_RISK_NEED_VERIFY_FOR_NEW_DEVICE
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_RISK_NEED_VERIFY_FOR_OTHER_REASON
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_SUCCESS
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_TOKEN_INVALID
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_VN_REALNAME
import com.landaren.platform.account.oversea.sdk.internal.constant.RetErrorCode.RET_WRONG_ACCOUNT_PASSWORD

/**
 * T is the type Gson builds for the data field, such as GetDiscordRolePresenceDataEntity. Data may
 * be null whatever the retcode.
 */
internal data class CommonResponse<T>(

    @SerializedName("retcode")
    val retCode: Int,

    @SerializedName("message")
    val message: String?,

    @SerializedName("data")
    val data: T?,
) {

    /**
     * Only retcode 0 counts as success. A successful reply can still carry null data, so callers
     * must check data separately.
     */
    fun isSuccess(): Boolean {
        return retCode == RET_SUCCESS
    }

    /**
     * True only for -100. Other failures leave this false even when the reply is not a success.
     */
    fun isTokenInvalid(): Boolean {
        return retCode == RET_TOKEN_INVALID
    }

    fun needCaptcha(): Boolean {
        return retCode == RET_NEED_CAPTCHA
    }

    /**
     * The new-device and other-reason risk checks are separate codes, -3239 and -3240. A caller
     * handling any risk verification must test both this and needRiskVerifyOtherReason.
     */
    fun needRiskVerifyNewDevice(): Boolean {
        return retCode == RET_RISK_NEED_VERIFY_FOR_NEW_DEVICE
    }

    fun needRiskVerifyOtherReason(): Boolean {
        return retCode == RET_RISK_NEED_VERIFY_FOR_OTHER_REASON
    }

    /**
     * True for -3104. This is distinct from needProtectiveBan, which tests -3105.
     */
    fun signInRiskRejected(): Boolean {
        return retCode == RET_LOGIN_REJECTED
    }

    fun needVNRealname(): Boolean {
        return retCode == RET_VN_REALNAME
    }

    fun needProtectiveBan(): Boolean {
        return retCode == RET_PROTECTIVE_BAN
    }

    /**
     * The weak-password (-3228) and unset-password (-3233) cases are tested separately.
     */
    fun needStrongPassword(): Boolean {
        return retCode == RET_PASSWORD_WEAK
    }

    fun needSetPassword(): Boolean {
        return retCode == RET_PASSWORD_NOT_SET
    }

    fun wrongAccountPassword(): Boolean {
        return retCode == RET_WRONG_ACCOUNT_PASSWORD
    }

    /**
     * Tests RET_INVALID_VERIFY, -3003, which is the code this method treats as an invalid action
     * ticket.
     */
    fun isActionTicketInvalid(): Boolean {
        return retCode == RET_INVALID_VERIFY
    }

    fun isEmailRegistered(): Boolean {
        return retCode == RET_EMAIL_REGISTERED
    }

    fun isVerificationCodeInvalid(): Boolean {
        return retCode == RET_INVALID_VERIFICATION_CODE
    }

    fun needAccountBan(): Boolean {
        return retCode == RET_ACCOUNT_BANNED
    }

    fun needAgeVerifyBan(): Boolean {
        // 目前只校验通用拦截
        return retCode == RET_GENERAL_AGE_BAN
    }

    /**
     * For example, retcode -4227 makes this true while needAgeVerifyBan, which tests -4211, stays
     * false.
     */
    fun needAgeVerify(): Boolean {
        // 年龄网关策略拦截
        return retCode == RET_AGE_VERIFY
                || retCode == RET_AGE_GATE_LOGIN_NEED_BIRTHDAY
                || retCode == RET_AGE_GATE_LOGIN_GAME_PERMISSION_DENIED
    }

    /**
     * Code -4213 is kept out of needAgeVerify, so a block during third-party registration does not
     * satisfy that check.
     */
    fun needAgeVerifyOnThirdPartyRegistration(): Boolean {
        return retCode == RET_AGE_VERIFY_THIRD_PARTY_REGISTER
    }

    /**
     * Each of the three age-gate checks tests one code: -4200 here, then -4209 for the payload and
     * -4225 for the appeal.
     */
    fun ageGateInvalidVerify(): Boolean {
        return retCode == RET_AGE_GATE_INVALID_VERIFY
    }

    fun ageGateInvalidPayload(): Boolean {
        return retCode == RET_AGE_GATE_INVALID_PAYLOAD
    }

    fun ageGateBlockedAppeal(): Boolean {
        return retCode == RET_AGE_BLOCKED_APPEAL
    }
}
