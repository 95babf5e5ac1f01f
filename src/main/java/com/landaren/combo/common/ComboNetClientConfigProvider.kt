package com.landaren.combo.common

import com.landaren.combo.net.ClientConfigProvider
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The SDK's client settings, then the caller's own adjustment if it gives one. */
class ComboNetClientConfigProvider(
    private val okhttpClientBuilderProvider: ((OkHttpClient.Builder) -> OkHttpClient.Builder)?
) : ClientConfigProvider {

    override fun configure(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        builder.connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
        return okhttpClientBuilderProvider?.invoke(builder) ?: builder
    }
}
