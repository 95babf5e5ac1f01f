/*
 * Builds the web page URLs the SDK opens for overseas account flows: registration, password reset,
 * Twitter login, Vietnam and Korea real-name checks, the user center, payment age limits, age
 * gates and grant help. Every base URL starts as a built-in default, and setEnv replaces all
 * eleven from ConfigCenter's current config, so setEnv has to run before the getters for the
 * configured hosts to be used. Getters either append query strings built from SDKInfo and
 * ConfigCenter or fill %s slots through StringUtils.safeFormat. The passport pages share the same
 * lang, client_type, game_biz, app_id, theme and sdk_version parameters.
 */
package com.dalvivex.sdk.platform.constants

import android.net.Uri

import com.torvinor.support.base.utils.DeviceUtils
import com.landaRen.support.utils.FontNameUtils
import com.landaRen.support.utils.StringUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.devicefingerprint.DeviceFPProxy
import com.landaren.combo.info.SDKInfo
import com.dalvivex.sdk.platform.config.SdkConfig

object MDKOverSeaDomain {
    /**
     * Ends with "?" so getRegisterUrl can append "lang=..." directly; the same holds for
     * webForgetPwd.
     */
    private var webRegister = "https://account.studio-a.example?type=sdk#/register?"

    private var webForgetPwd = "https://account.studio-a.example?type=sdk#/forgetPassword?"

    /**
     * getTwitterUrl appends "&..." parameters to this string as it stands, without formatting it.
     */
    private var webTwitterLogin =
        "https://account.studio-a.example/sdkTwitterLogin.html?consumer_key=%s"

    // 越南实名认证 H5
    private var vietnamRealName =
        "https://account.studio-a.example?type=sdk&lang=%s#/authentication?uid=%s&token=%s&game_biz=%s"

    // 韩国实名认证 H5
    private var koreaRealName =
        "https://account.studio-a.example/authentication/kr?lang=%s&uid=%s&token=%s"

    // 个人中心
    var webUserCenter =
        "https://account.studio-a.example?uid=%s&token=%s&type=sdk&lang=%s&bindPlat=%s&biz=%s&platform=${SDKInfo.clientType}#/sdk/accountCenter"

    // 付款额度限制
    private var payLimit = "https://account.studio-a.example/ageLimit.html?uid=%s&token=%s&lang=%s"

    // 授权帮助
    private var grantHelp =
        "https://account.studio-a.example/?type=sdk#/gameWebview/desc?descKey=device_verify_desc&%s"

    /**
     * Ends with "?" so the passport builders can append "lang=..." straight after it and put the
     * hash route last.
     */
    private var passportWebV2 =
        "https://account.studio-b.example/login-platform/mobile.html?"
    private var payLimitPassport =
        "https://account.studio-b.example/single-page/age-limit-v2.html?"
    /**
     * Must contain "mobile.html?", which getKoreaRealNamePassportUrl replaces with the page name
     * plus its query.
     */
    private var koreaRealNamePassport =
        "https://account.studio-b.example/login-platform/mobile.html?#/korea-realname"

    /**
     * The %s slots written here must stay in the same order as the arguments the getters pass to
     * safeFormat. userCenter and koreaRealName are followed directly by a parameter, so their
     * configured values need to end in "?" or "&"; realNameURL and jpPayAgeLimit get "&" added, so
     * they need to already carry a query.
     */
    fun setEnv() {
        val urlConfig = ConfigCenter.currentConfig()
        webRegister = urlConfig.url("mailRegisterForeign")
        webForgetPwd = urlConfig.url("forgetPasswordForeign")
        webUserCenter =
            "${urlConfig.url("userCenter")}uid=%s&token=%s&type=sdk&lang=%s&bindPlat=%s&biz=%s&platform=${SDKInfo.clientType}#/sdk/accountCenter"
        webTwitterLogin = urlConfig.url("twitterLogin")
        // 越南实名认证H5
        vietnamRealName = "${urlConfig.url("realNameURL")}&lang=%s&uid=%s&token=%s&game_biz=%s"
        // 韩国实名认证 H5
        koreaRealName = "${urlConfig.url("koreaRealName")}lang=%s&uid=%s&token=%s"
        // 付款额度限制
        payLimit = "${urlConfig.url("jpPayAgeLimit")}&uid=%s&token=%s&lang=%s"
        // 授权帮助
        grantHelp = "${urlConfig.url("deviceVerifyDesc")}%s"
        // WEB V2 页面
        passportWebV2 = urlConfig.url("accountPlatMobileEmailRegister")
        // Both are stored verbatim: payLimitPassport gets "lang=" appended directly, and
        // krRealNamePassport needs "mobile.html?" for the replace in getKoreaRealNamePassportUrl
        // to take effect.
        payLimitPassport = urlConfig.url("jpPayLimitPassport")
        koreaRealNamePassport = urlConfig.url("krRealNamePassport")
    }

    /**
     * Uses the part of gameBiz before the first "_", so "abc_global" gives "abc" and the theme
     * parameter "light-abc"; a gameBiz without "_" is used whole, and any Throwable while reading
     * the config yields "default".
     */
    private val theme: String
        get() = try {
            ConfigCenter.currentConfig().gameBiz.split("_")[0]
        } catch (e: Throwable) {
            "default"
        }

    /**
     * Guests get the webRegister page with only lang; everyone else gets the passport page with
     * the shared parameters, third_login=0, pwd_login_tab=0 and the #/email-register route.
     */
    fun getRegisterUrl(isFromGuest: Boolean): String =
        if (!isFromGuest) {
            "${passportWebV2}lang=${SDKInfo.getCallerInfo().language}&client_type=${SDKInfo.clientType}&game_biz=${ConfigCenter.currentConfig().gameBiz}&app_id=${ConfigCenter.currentConfig().passportAppId}&theme=light-${theme}&sdk_version=${SDKInfo.getComboVersion()}&third_login=0&pwd_login_tab=0#/email-register"
        } else webRegister + "lang=${SDKInfo.getCallerInfo().language}"

    /**
     * Same guest split as getRegisterUrl, ending on the #/forgot-password route.
     */
    fun getForgetUrl(isFromGuest: Boolean): String = if (!isFromGuest) {
        "${passportWebV2}lang=${SDKInfo.getCallerInfo().language}&client_type=${SDKInfo.clientType}&game_biz=${ConfigCenter.currentConfig().gameBiz}&app_id=${ConfigCenter.currentConfig().passportAppId}&theme=light-${theme}&sdk_version=${SDKInfo.getComboVersion()}#/forgot-password"
    } else webForgetPwd + "lang=${SDKInfo.getCallerInfo().language}"

    /**
     * The payload is inserted exactly as given, before the #/age-verify route.
     */
    fun getAgeGateUrl(payload: String): String =
        "${passportWebV2}lang=${SDKInfo.getCallerInfo().language}&client_type=${SDKInfo.clientType}&game_biz=${ConfigCenter.currentConfig().gameBiz}&app_id=${ConfigCenter.currentConfig().passportAppId}&theme=light-${theme}&sdk_version=${SDKInfo.getComboVersion()}&ticket_payload=$payload#/age-verify"

    fun getAgeAssuranceUrl(payload: String, ageGateType: String): String =
        getPaymentAgeGateUrl(payload, ageGateType, "age-assurance")

    fun getAgeAppealUrl(payload: String, ageGateType: String): String =
        getPaymentAgeGateUrl(payload, ageGateType, "age-appeal")

    /**
     * appendQueryParameter encodes each value, unlike the string-built URLs. The "#/route"
     * fragment is added after build(), so it always follows the query.
     */
    private fun getPaymentAgeGateUrl(payload: String, ageGateType: String, route: String): String {
        val baseUrl = Uri.parse(passportWebV2)
            .buildUpon()
            .appendQueryParameter("lang", SDKInfo.getCallerInfo().language)
            .appendQueryParameter("client_type", SDKInfo.clientType.toString())
            .appendQueryParameter("game_biz", ConfigCenter.currentConfig().gameBiz)
            .appendQueryParameter("app_id", ConfigCenter.currentConfig().passportAppId.toString())
            .appendQueryParameter("theme", "light-$theme")
            .appendQueryParameter("sdk_version", SDKInfo.getComboVersion())
            .appendQueryParameter("ticket_payload", payload)
            .appendQueryParameter("age_gate_type", ageGateType)
            .build()
            .toString()
        return "$baseUrl#/$route"
    }

    /**
     * The language mapped by getNewLangName becomes a path segment, except that "it-it" and
     * "tr-tr" both fall back to "en-us".
     */
    fun getConsentPrivacyAgreementUrl(): String {
        val originLanguage = SDKInfo.getCallerInfo().language
        val language = FontNameUtils.getNewLangName(originLanguage)
        val pageLanguage = if (language == "it-it" || language == "tr-tr") "en-us" else language
        return "https://www.studio-b.example/$pageLanguage/legal/cookies"
    }

    /**
     * device_fingerprint is empty when DeviceFPProxy has no instance or obtain() returns null.
     */
    fun getTwitterUrl(): String =
        "${webTwitterLogin}&game_biz=${ConfigCenter.currentConfig().gameBiz}&app_id=${ConfigCenter.currentConfig().gameBiz}&device_fingerprint=${DeviceFPProxy.getInstance()?.obtain() ?: ""}&device_id=${SDKInfo.deviceId()}&device_model=${DeviceUtils.getDeviceModel()}&client_type=${SDKInfo.clientType}&lang=${SDKInfo.getCallerInfo().language}"

    /**
     * Without a current account, uid and token are empty strings; the arguments follow the slot
     * order lang, uid, token, game_biz.
     */
    val vietnamRealNameUrl: String get() {
        val entity = SdkConfig.getInstance().currentAccountEntity
        return StringUtils.safeFormat(
            vietnamRealName, SdkConfig.getInstance().lang, entity?.uid ?: "", entity?.token ?: "",
            ConfigCenter.currentConfig().gameBiz
        )
    }

    /**
     * Fills the slots in order uid, token, lang, bindPlat, biz, with biz taken from gameKey.
     */
    fun getUserCenterUrl(uid: String, token: String, bindPlat: String): String =
        StringUtils.safeFormat(
            webUserCenter,
            uid,
            token,
            SdkConfig.getInstance().lang,
            bindPlat,
            SdkConfig.getInstance().gameConfig.gameKey
        )

    /**
     * The guardian flag is added after formatting, so it follows the token parameter.
     */
    fun getKoreaRealNameUrl(
        uid: String, token: String, needGuardian: Boolean
    ): String = StringUtils.safeFormat(
        koreaRealName,
        SdkConfig.getInstance().lang, uid, token
    ) + if (needGuardian) "&needGuardian=true" else ""

    fun getPayLimitUrl(uid: String, token: String, lang: String): String = StringUtils.safeFormat(
        payLimit, uid, token, lang
    )

    fun getPayLimitPassportUrl(): String =
        "${payLimitPassport}lang=${SDKInfo.getCallerInfo().language}&client_type=${SDKInfo.clientType}&game_biz=${ConfigCenter.currentConfig().gameBiz}&app_id=${ConfigCenter.currentConfig().passportAppId}&theme=light-${theme}&sdk_version=${SDKInfo.getComboVersion()}"

    /**
     * With the default, "…/mobile.html?#/korea-realname" becomes
     * "…/mobile.html?lang=…&sdk_version=…&is_guardian_required=true#/korea-realname". If
     * "mobile.html?" is absent, the URL is returned unchanged.
     */
    fun getKoreaRealNamePassportUrl(needGuardian: Boolean): String {
        val needGuardianString = if (needGuardian) "&is_guardian_required=true" else ""
        val url =
            "mobile.html?lang=${SDKInfo.getCallerInfo().language}&client_type=${SDKInfo.clientType}&game_biz=${ConfigCenter.currentConfig().gameBiz}&app_id=${ConfigCenter.currentConfig().passportAppId}&theme=light-${theme}&sdk_version=${SDKInfo.getComboVersion()}$needGuardianString"
        return koreaRealNamePassport.replace("mobile.html?", url)
    }

    /**
     * Fills the single trailing %s with "lang=…&type=sdk".
     */
    fun getGrantHelpUrl(): String = StringUtils.safeFormat(
        grantHelp, "lang=${SDKInfo.getCallerInfo().language}&type=sdk"
    )
}
