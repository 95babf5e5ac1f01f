/*
 * Collects the header names attached to requests, grouped into client, device, verification and
 * age-gate information plus account data. Every header name before COOKIE starts with x-rpc-.
 * COOKIE is the standard Cookie header name.
 */
package com.landaren.platform.account.oversea.sdk.internal.constant

internal object HeaderKey {
    // 客户端基本信息
    const val LANGUAGE = "x-rpc-language"

    // 设备基本信息
    const val DEVICE_FINGERPRINT = "x-rpc-device_fp"
    const val DEVICE_ID = "x-rpc-device_id"
    const val DEVICE_MODEL = "x-rpc-device_model"
    const val DEVICE_NAME = "x-rpc-device_name"
    const val DEVICE_OS = "x-rpc-device_os"

    // 客户端信息
    const val CLIENT_TYPE = "x-rpc-client_type"
    const val APP_VERSION = "x-rpc-app_version"
    const val APP_ID = "x-rpc-app_id"
    const val SDK_VERSION = "x-rpc-sdk_version"
    const val PACKAGE_NAME = "x-rpc-package_name"
    const val GAME_BIZ = "x-rpc-game_biz"
    const val LIFECYCLE_ID = "x-rpc-lifecycle_id"

    // 验证
    const val VN_REAL_NAME = "x-rpc-real_name"
    /**
     * Verification values each go in their own header. The aigis name comes in a plain form and a
     * v4 form, and each form is a distinct constant.
     */
    const val VERIFY = "x-rpc-verify"
    const val GEETEST4 = "x-rpc-aigis_v4"
    const val AIGIS = "x-rpc-aigis"

    // 年龄网关
    const val AGE_GATE = "x-rpc-age_gate"
    const val AGE_GATE_TICKET = "x-rpc-age_gate_ticket"
    const val AGE_GATE_PAYLOAD = "x-rpc-age_gate_payload"
    /**
     * The EU, BR and BR_V2 age-gate values use separate header names. The BR version travels in
     * its own header, AGE_GATE_BR_VERSION.
     */
    const val AGE_GATE_EU = "x-rpc-age_gate_eu"
    const val AGE_GATE_BR = "x-rpc-age_gate_br"
    const val AGE_GATE_BR_V2 = "x-rpc-age_gate_br_v2"
    const val AGE_GATE_TIME = "x-rpc-age_gate_time"
    const val AGE_GATE_TYPE = "x-rpc-age_gate_type"
    const val AGE_GATE_BR_VERSION = "x-rpc-age_gate_br_version"
    const val AUTO_TEST = "x-rpc-auto_test"

    // 账号相关
    const val COOKIE = "Cookie"
    /**
     * The names from here on have no x-rpc- prefix. Several of them come in plain and _v2 forms,
     * such as ltoken and ltoken_v2, and each form is its own constant.
     */
    const val COOKIE_TOKEN = "cookie_token"
    const val COOKIE_TOKEN_V2 = "cookie_token_v2"
    const val GAME_TOKEN = "game_token"
    const val L_TOKEN = "ltoken"
    const val L_TOKEN_V2 = "ltoken_v2"
    const val MID = "mid"
    const val S_TOKEN = "stoken"
    const val ACCOUNT_ID = "account_id"
    const val LT_UID = "ltuid"
    const val ST_UID = "stuid"
    const val ACCOUNT_MID_V2 = "account_mid_v2"
    const val LT_MID_V2 = "ltmid_v2"
}
