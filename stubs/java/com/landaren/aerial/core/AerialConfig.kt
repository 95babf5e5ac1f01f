/*
 * Stand-in for the aerial attribution SDK's start-up config (see Aerial.kt beside this file).
 */
package com.landaren.aerial.core

import android.content.Context
import com.landaren.aerial.core.api.IAerialEventListener
import com.landaren.aerial.core.api.IExtraParamProvider

class SDKParam(val appId: String)

class AerialConfig private constructor(builder: Builder) {
    val context: Context = builder.context
    val providers: List<IExtraParamProvider> = builder.providers.toList()
    val sdkParam: SDKParam = builder.sdkParam
    val launchTraceId: String? = builder.launchTraceId
    val area: String = builder.area
    val env: String = builder.env
    val logLevel: Int = builder.logLevel
    val listener: IAerialEventListener? = builder.listener

    class Builder(
        internal val context: Context,
        internal val providers: MutableList<IExtraParamProvider>,
        internal val sdkParam: SDKParam
    ) {
        internal var launchTraceId: String? = null
        internal var area = ""
        internal var env = ""
        internal var logLevel = 0
        internal var listener: IAerialEventListener? = null

        fun setLaunchTraceId(id: String?) = apply { launchTraceId = id }

        fun setArea(area: String) = apply { this.area = area }

        fun setEnv(env: String) = apply { this.env = env }

        fun setLogLevel(level: Int) = apply { logLevel = level }

        fun registerListener(listener: IAerialEventListener) = apply { this.listener = listener }

        fun build() = AerialConfig(this)
    }
}
