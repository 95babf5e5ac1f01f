/*
 * Declares the entry points a passport platform module exposes: QR-code login (check the style,
 * confirm, poll status, cancel), cookie-token retrieval, and the DouYin pre-login and game-code
 * requests. The QR operations each take the same nullable url, so the QR code being acted on is
 * identified by that url. Results come back through callback interfaces or Kotlin lambdas instead
 * of return values, except for simple queries such as version or app id.
 */
package com.landaren.combo.interf

import android.app.Activity
import com.landaren.platform.account.sdk.callback.IFetchQRStatusCallback
import com.landaren.platform.account.sdk.callback.IQRLoginCallback
import com.landaren.platform.account.sdk.login.douyin.PorteDouYinLoginManager

/**
 * PassportPlatform模块接入层接口
 */
interface IPassportPlatformModule : IComboModuleInterfaceRoot, IGameLifecycle {

    /**
     * Groups uid, mid and cookieToken so getCookieTokenForWebView can hand all three to its
     * callback as one value; as a data class, two instances are equal only when all three strings
     * match.
     */
    data class CookieTokenInfo(
        val uid: String,
        val mid: String,
        val cookieToken: String
    )


    /**
     * 是否能用
     */
    fun isEnabled(): Boolean

    /**
     * 是新的二维码样式
     */
    fun isNewQRCode(url: String?): Boolean

    /**
     * 确认二维码登录
     */
    fun confirmQRLogin(activity: Activity, url: String?, extParam: String?, callback: IQRLoginCallback)

    /**
     * 拉取二维码登录状态
     */
    fun fetchQRStatus(url: String?, callback: IFetchQRStatusCallback)

    /**
     * 取消二维码登录
     */
    fun cancelQRLogin(url: String?)

    /**
     * 返回Porte平台版本
     */
    fun getPortePlatformVersion(): String

    /**
     * 切换自动化测试模式使用
     */
    fun setAutoTestEnable(enable: Boolean)

    fun passportAppId(): String

    /**
     * The token comes back through resultCallback as a CookieTokenInfo rather than as a return
     * value, so callers must do their WebView work inside the lambda.
     */
    fun getCookieTokenForWebView(resultCallback: (info: CookieTokenInfo) -> Unit)

    /**
     * 请求云游戏自检接口
     *
     * @param token 服务器返回的token
     * @param callback 请求结果回调
     */
    fun preLoginByDouYinFlash(token: String, callback: PorteDouYinLoginManager.PreLoginCallback)

    /**
     * 通过云端接口获取game context
     *
     * @param riskInfo 风控信息
     * @param showLoading 是否显示loading Dialog
     * @param callback 请求回调
     */
    fun getGameCodeByDouYinCloud(
            riskInfo: String?,
            showLoading: Boolean,
            callback: PorteDouYinLoginManager.GetGameCodeCallback
    )


    fun refreshCookieTokenAfterLogin()
    /**
     * Unlike getCookieTokenForWebView, this callback receives a single String instead of a
     * CookieTokenInfo.
     */
    fun refreshCookieTokenCloud(resultCallback: (info: String) -> Unit)
}
