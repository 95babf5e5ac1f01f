package com.landaren.combo.attribution.appsFlyer

import android.app.Application
import android.content.pm.PackageManager
import com.appsflyer.AppsFlyerLib
import com.landaren.combo.attribution.appsFlyer.utils.AppsFlyerLogUtil
import com.landaren.combo.config.ConfigCenter
import org.json.JSONObject

/**
 * Runs AppsFlyer for the oversea build: set up with the dev key from the manifest meta-data
 * [DEV_KEY], started once consent is known, stopped on logout. Without a dev key it stays off
 * and every call does nothing.
 */
object AppsFlyerHandler {

    const val DEV_KEY = "appsflyer_dev_key"

    private const val EVENT_NAME = "event_name"

    private var context: Application? = null

    fun isInited(): Boolean = context != null

    fun initAppsFlyer(application: Application) {
        if (!ConfigCenter.currentConfig().isOversea) {
            AppsFlyerLogUtil.d("initAppsFlyer: not oversea")
            return
        }
        val devKey = try {
            application.packageManager.getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(DEV_KEY)
        } catch (e: Exception) {
            null
        }
        if (devKey.isNullOrEmpty()) {
            AppsFlyerLogUtil.d("initAppsFlyer: no $DEV_KEY in the manifest")
            return
        }
        AppsFlyerLib.getInstance().init(devKey, null, application)
        context = application
    }

    /**
     * Starts AppsFlyer, or keeps it stopped for a GDPR user who has not granted ad tracking; it is
     * called again whenever the consent changes.
     */
    fun startAppsFlyer(isGDPRUser: Boolean, adGranted: Boolean) {
        val app = context ?: return
        val tracking = !isGDPRUser || adGranted
        AppsFlyerLogUtil.d("startAppsFlyer isGDPRUser:$isGDPRUser adGranted:$adGranted")
        AppsFlyerLib.getInstance().stop(!tracking, app)
        if (tracking) {
            AppsFlyerLib.getInstance().start(app)
        }
    }

    fun stopAppsFlyer() {
        val app = context ?: return
        AppsFlyerLib.getInstance().stop(true, app)
    }

    fun setEnv(env: String) {
        AppsFlyerLib.getInstance().setDebugLog(env != "prod")
    }

    /** The game's event as JSON: event_name names it, the other string values go with it. */
    fun logEvent(params: String?) {
        val json = try {
            JSONObject(params.orEmpty())
        } catch (e: Exception) {
            AppsFlyerLogUtil.d("logEvent: not JSON: $params")
            return
        }
        val eventName = json.optString(EVENT_NAME)
        if (eventName.isEmpty()) {
            AppsFlyerLogUtil.d("logEvent: no $EVENT_NAME in $params")
            return
        }
        val values = HashMap<String, String>()
        json.keys().forEach { key ->
            (json.opt(key) as? String)?.takeIf { key != EVENT_NAME }?.let { values[key] = it }
        }
        logEvent(values, eventName)
    }

    fun logEvent(params: Map<String, String>?, eventName: String) {
        val app = context ?: return
        AppsFlyerLib.getInstance().logEvent(app, eventName, params ?: emptyMap())
    }
}
