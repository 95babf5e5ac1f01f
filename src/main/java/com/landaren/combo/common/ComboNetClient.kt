/*
 * Wraps a NetClient to provide a shared default client, interceptors applied globally and a common
 * set of x-rpc headers. The companion builds defaultClient lazily through newInstance. That step
 * configures the client with ComboNetClientConfigProvider and ComboNetClientConverterFactory, then
 * replays every interceptor in globalInterceptors. Callers get requests from requestUrl or
 * requestWithUrlId as ComboInitiatedRequest, which rejects execute and any callback that is not a
 * ComboResponseCallback. getHttpHeader and fullCommonHeader read device, SDK and config state anew
 * on each call.
 */
package com.landaren.combo.common

import com.torvinor.support.base.utils.DeviceUtils
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.devicefingerprint.DeviceFPProxy
import com.landaren.combo.framework.ComboInternal
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.net.ICallback
import com.landaren.combo.net.NetClient
import com.landaren.combo.net.Response
import com.landaren.combo.net.okhttp.OkHttpRequestBuilder

import java.net.URLEncoder

import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * the wrapper of [NetClient] and [NetClient.InitiatedRequest]
 */
class ComboNetClient private constructor(
    private val netClient: NetClient
) {

    companion object {

        const val HEADER_LANG = "X-Rpc-Language"
        const val HEADER_RISKY = "x-rpc-risky"
        const val HEADER_APP_ID = "x-rpc-app_id"
        const val HEADER_PACKAGE_NAME = "x-rpc-package_name"

        /**
         * fullCommonHeader reads this flag to add or strip the auto-test header. Only
         * switchUiAutoTest changes it.
         */
        var enableUiAutoTest = false
            private set

        /**
         * Kept so that a client built later by newInstance also receives interceptors registered
         * before it existed.
         */
        private val globalInterceptors = ArrayList<Interceptor>()

        fun addGlobalInterceptor(interceptor: Interceptor) {
            globalInterceptors.add(interceptor)
            // If the default client already exists, it gets the interceptor at once; otherwise
            // newInstance adds it from the list later. Clients replaced earlier are not updated.
            if (::defaultClient.isInitialized) defaultClient.netClient.addInterceptor(interceptor)
        }

        /**
         * Has the same body as defaultInstance; both create the client on their first call.
         */
        fun default(): ComboNetClient {
            if(!::defaultClient.isInitialized){
                defaultClient = newInstance()
            }
            return defaultClient
        }

        /**
         * Always replaces the default client with a fresh one that carries all global
         * interceptors. Callers holding the old reference keep using the old client.
         */
        fun newInstanceDueToKeepAlive() {
            defaultClient = newInstance()
        }

        /**
         * Creates a new default instance
         */
        private fun newInstance(
            okhttpClientBuilderProvider: ((OkHttpClient.Builder) -> OkHttpClient.Builder)? = null
        ): ComboNetClient {
            val builder = NetClient.Builder()
            // The provider receives the optional builder callback. Every call shown passes no
            // argument, so it is null.
            builder.configClient(ComboNetClientConfigProvider(okhttpClientBuilderProvider))
            builder.addResponseConverterFactory(ComboNetClientConverterFactory())
            return ComboNetClient(
                builder.build().apply { globalInterceptors.forEach { addInterceptor(it) } }
            )
        }

        @Volatile
        private lateinit var defaultClient: ComboNetClient

        fun defaultInstance(): ComboNetClient {
            if (!::defaultClient.isInitialized) {
                defaultClient = newInstance()
            }
            return defaultClient
        }

        fun switchUiAutoTest(enable: Boolean) {
            enableUiAutoTest = enable
        }

        /**
         * Sent as x-rpc-lifecycle_id. It is an empty string until setLifecycleId is called.
         */
        private var lifecycleId: String = ""

        fun setLifecycleId(id: String) {
            lifecycleId = id
        }

        fun getHttpHeader(): Map<String, String> = HashMap<String, String>().apply {
            // Only the OS version and the model are URL-encoded, so a space becomes '+'. The other
            // values are sent as they are.
            this["x-rpc-sys_version"] = URLEncoder.encode(DeviceUtils.getDeviceVersion())
            this["x-rpc-device_id"] = SDKInfo.deviceId()
            this["x-rpc-device_model"] = URLEncoder.encode(DeviceUtils.getDeviceModel())
            this["x-rpc-client_type"] = SDKInfo.getClientType().toString()
            this["x-rpc-language"] = SDKInfo.getCallerInfo().language
            this["x-rpc-channel_version"] = SDKInfo.getChannelVersion()
            this["x-rpc-mdk_version"] = SDKInfo.getComboVersion()
            this["x-rpc-game_biz"] = ConfigCenter.currentConfig().gameBiz
            this["x-rpc-channel_id"] = SDKInfo.getChannelId().toString()
            // If there is no fingerprint instance or it returns null, the header is sent with an
            // empty value rather than left out.
            this["x-rpc-device_fp"] = DeviceFPProxy.getInstance()?.obtain() ?: ""
            this["x-rpc-lifecycle_id"] = lifecycleId
            // The condition checks the account channel's passport app id, but the value sent comes
            // from ConfigCenter's passportAppId.
            if (!ComboInternal.accountChannelInternal()?.getPassportAppId().isNullOrEmpty()) {
                this[HEADER_APP_ID] = ConfigCenter.currentConfig().passportAppId
            }
            this["x-rpc-combo_version"] = SDKInfo.getComboVersion()
            // The payment and account version headers are added only when non-null, so a missing
            // value leaves the header absent rather than empty.
            val payPlatformVersion = SDKInfo.getPayPlatformVersion()
            if (payPlatformVersion != null) {
                this["x-rpc-payment_version"] = payPlatformVersion
            }
            val porteVersion = SDKInfo.getPortePlatformVersion()
            if (porteVersion != null) {
                this["x-rpc-account_version"] = porteVersion
            }
            // The age gate headers are sent only when the current config is marked overseas. Both
            // br headers carry the same getSupportBrAgeGate value.
            if (ConfigCenter.currentConfig().isOversea) {
                this["x-rpc-age_gate"] = SDKInfo.getSupportAgeGate().toString()
                this["x-rpc-age_gate_eu"] = SDKInfo.getSupportEuAgeGate().toString()
                this["x-rpc-age_gate_br"] = SDKInfo.getSupportBrAgeGate().toString()
                this["x-rpc-age_gate_br_v2"] = SDKInfo.getSupportBrAgeGate().toString()
            }
        }

        fun fullCommonHeader(okHttpRequestBuilder: OkHttpRequestBuilder): OkHttpRequestBuilder {
            // full http headers
            getHttpHeader().forEach {
                okHttpRequestBuilder.header(it.key, it.value)
            }

            // When the flag is off, removeHeader clears any auto-test header already on the
            // builder.
            if (enableUiAutoTest) {
                okHttpRequestBuilder.header("x-rpc-auto_test", "true")
            } else {
                okHttpRequestBuilder.removeHeader("x-rpc-auto_test")
            }
            return okHttpRequestBuilder
        }
    }

    fun requestUrl(url: String): ComboInitiatedRequest {
        return ComboInitiatedRequest(netClient.url(url))
    }

    fun addInterceptor(interceptor: Interceptor) {
        this.netClient.addInterceptor(interceptor)
    }

    fun requestWithUrlId(urlId: String): ComboInitiatedRequest {
        // Exactly one trailing '?' is dropped, so "path?" becomes "path" and "path??" becomes
        // "path?".
        val url = ConfigCenter.currentConfig().url(urlId).removeSuffix("?")
        return ComboInitiatedRequest(netClient.url(url))
    }

    /**
     * Rebuilds the base request from the given request's netClient and url, so it targets the same
     * client and address.
     */
    class ComboInitiatedRequest(request: NetClient.InitiatedRequest) : NetClient.InitiatedRequest(request.netClient, request.url) {

        override fun <T> execute(type: Class<T>): Response<T> {
            throw RuntimeException("not allowed in class ComboNetClient")
        }

        /**
         * Returning this keeps chained calls typed as ComboInitiatedRequest.
         */
        override fun withClientConfig(newClientProvider: (oldClientBuilder: OkHttpClient.Builder) -> OkHttpClient.Builder): ComboInitiatedRequest {
            super.withClientConfig(newClientProvider)
            return this
        }

        override fun withRequestConfig(requestBuilderProvider: (oldRequestBuilder: OkHttpRequestBuilder) -> OkHttpRequestBuilder): ComboInitiatedRequest {
            super.withRequestConfig(requestBuilderProvider)
            return this
        }

        override fun <T> enqueue(callback: ICallback<T>) {
            if (callback is ComboResponseCallback<*>) {
                super.enqueue(callback)
            } else {
                throw RuntimeException("please use ${ComboResponseCallback::class.java} for ${ComboNetClient::class.java}")
            }
        }

        fun <T> executeCall(type: Class<T>): BaseResponse<T>? {
            // Uses the base execute, which this class otherwise blocks. Returns null when the body
            // is not a BaseResponse.
            return super.execute(type).body as? BaseResponse<T>
        }
    }
}
