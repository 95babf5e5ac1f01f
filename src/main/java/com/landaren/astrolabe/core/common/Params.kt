package com.landaren.astrolabe.core.common

import android.app.Application
import android.os.Build
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.utils.Device
import com.landaren.astrolabe.utils.native_.AstrolabeConfig
import java.util.UUID

/**
 * The values the game gave Astrolabe at start (Astrolabe.ConfigParams) and those read from the
 * application, for the reports.
 */
object Params {
    @Volatile
    private var params: Astrolabe.ConfigParams? = null
    @Volatile
    private var app: Application? = null

    fun init(app: Application, params: Astrolabe.ConfigParams) {
        this.app = app
        this.params = params
    }

    /** Everything the native side is told, as it stands now. */
    fun getAstrolabeConfig(): AstrolabeConfig = AstrolabeConfig()
        .setAppId(App.appId)
        .setAppVersion(App.appVersionName)
        .setDeviceId(Device.getDeviceId())
        .setArea(Astrolabe.internalArea.value)
        .setUserId(Astrolabe.userId)
        .setUserDeviceId(Astrolabe.userDeviceId)
        .setAId(Astrolabe.accountId)
        .setRegion(Astrolabe.region)
        .setChannel(Astrolabe.channel)

    object App {
        /** One id per launch of the process. */
        val lifecycleId: String = UUID.randomUUID().toString()

        val appId: String get() = params?.appId ?: ""
        val compileType: String get() = params?.compileType?.value ?: ""
        val symbolId: String get() = params?.symbolId ?: ""

        val appVersionName: String
            get() = params?.appVersion?.takeIf { it.isNotEmpty() } ?: packageInfo()?.versionName ?: ""

        /** The application's build: its version code. */
        @Suppress("DEPRECATION")
        val buildId: String
            get() = packageInfo()?.let { if (Build.VERSION.SDK_INT >= 28) it.longVersionCode else it.versionCode.toLong() }?.toString() ?: ""

        fun isAreaSensitive(): Boolean = params?.areaSensitive ?: false

        fun globalUseDeviceName(): Boolean = params?.useDeviceName ?: false

        private fun packageInfo() = runCatching {
            app?.let { it.packageManager.getPackageInfo(it.packageName, 0) }
        }.getOrNull()
    }
}
