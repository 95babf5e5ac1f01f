package com.landaren.combo.interf

/**
 * UA模块内部对外接口
 */
interface IUAModuleInternal : IUAModule {
    /**
     * 获取后台token接口
     */
    fun showWithToken(params: String, callback: IUAModule.IUACallback)

    /**
     * 关闭后台窗口
     */
    fun hide()

    /**
     * 设置后台网络回调函数
     */
    fun setDataReporter(reporter: ((Boolean, Any?) -> Unit)?)

    /**
     * 设置跳过后台请求标识
     */
    fun setSkipFlag(skip: Boolean)

    /**
     * 账号登出接口
     */
    fun onAccountLogout()

    /**
     * 设置后台客户端开关
     */
    fun setEnable(enable: Boolean)


}
