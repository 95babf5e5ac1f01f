package com.landaren.combo.interf

/**
 * Attribution模块Internal接口
 */
interface IAttributionModuleInternal : IAttributionModule {
    /**
     * jp端appsflyer版本starup
     */
    fun startAppsFlyer(isGDPRUser: Boolean, isAdTrackingGranted: Boolean)

    /**
     * jp端META版本startup
     */
    fun startMetaAppEvents(isGDPRUser: Boolean, isAdTrackingGranted: Boolean)

    /**
     * 登录状态回调
     */
    fun onLogin()

    /**
     * 注销状态回调
     */
    fun onLogout()

    /**
     * Meta账号注销回调
     */
    fun onMetaAccountLogout()

    /**
     * 上报订单事件，订单参数封装为MAP传入
     */
    fun reportOrder(params: Map<String, String>)

    /**
     * 上报支付事件
     */
    fun reportPay(params: Map<String, String>)

    /**
     * 上报同意事件
     */
    fun reportConsent(params: Map<String, String>)

    /**
     * 上报静默推送完成事件
     */
    fun reportSilentPushFull(param: Map<String, String>)

    /**
     * 上报登录事件
     */
    fun reportLogin(params: Map<String, String>)

    /**
     * 通过 provider 暴露额外数据给 Attribution 模块使用
     */
    fun updateProviderValue(key: String, value: String)

    /**
     * 通过 provider 暴露额外数据给 Attribution 模块使用，此方法只为白名单Provider服务
     */
    fun updateProviderValueInWhiteList(key: String, value: String)

    /**
     * 登录完成后，开始获取抖音具体的参数内容
     */
    fun setDouyinAttributionParams()

    /**
     * FCM新Token的回调
     */
    fun onFCMNewToken(token: String)

    /**
     * 设置init回调
     */
    fun setOnAttributionInit(callback: () -> Unit)

    /**
     * 更新归因开关状态
     */
    fun updateAttributionConsent(isGDPROrCCPAUser: Boolean, isADGranted: Boolean)
}
