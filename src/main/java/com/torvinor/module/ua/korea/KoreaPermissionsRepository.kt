/*
 * Keeps the Korea permission flow state as boolean flags in a private SharedPreferences file, and
 * fetches permission groups over HTTP. Every method first asks the hotfix director m__m whether
 * its own index (0 to 13) is redirected; if so it hands the call and its arguments to
 * invocationDispatch and returns that result instead of running the local body. Flag reads catch
 * any exception, log it and return false, except hadPreexistingUaData, which returns true. Writes
 * catch any exception and log it. Saving the shown, agreed or resolved state also clears the
 * pending-retry flag.
 */
package com.torvinor.module.ua.korea

import android.content.Context
import android.content.SharedPreferences
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.ua.data.source.UARepository
import com.torvinor.openapi.ComboApplication
import com.landaren.combo.common.ComboNetClient
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response

/** Stores permission flags and requests permission group data for Korea. */
internal object KoreaPermissionsRepository {
    /**
     * Name of the preferences file that holds every key below; captureInstallState opens it with a
     * caller-supplied context, and every other method opens it through preferences().
     */
    const val SP_FILE = "korea_permissions"
    const val SP_KEY_RESOLVED = "resolved"
    const val SP_KEY_SHOWN = "shown"
    const val SP_KEY_AGREED = "agreed"
    const val SP_KEY_PENDING_RETRY = "pending_retry"
    const val SP_KEY_PREEXISTING_UA = "preexisting_ua"
    const val TAG = "KoreaPermissions"

    // Key of the permissions URL in the combo URL config
    const val URL_KEY = "comboKrPermissions"

    // Hotfix redirect hook, looked up by name
    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * Always uses the application context from ComboApplication, so callers do not need a Context
     * of their own.
     */
    private fun preferences(): SharedPreferences {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(0)) {
            return runtimeDirector.invocationDispatch(0, this, *ArrayHelper.EMPTY) as SharedPreferences
        }

        return ComboApplication.getContext().getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
    }

    /** Records once whether user agreement data already existed. */
    fun captureInstallState(context: Context) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(1)) {
            runtimeDirector.invocationDispatch(1, this, context)
            return
        }

        // Uses the given context, so this method works before ComboApplication's context is
        // reached.
        val prefs = context.getSharedPreferences(SP_FILE, Context.MODE_PRIVATE)
        // Write-once: after the first run records a value, later changes to the user agreement
        // preferences no longer change the stored answer.
        if (prefs.contains(SP_KEY_PREEXISTING_UA)) {
            return
        }
        val uaPrefs = context.getSharedPreferences(UARepository.SP_FILE, Context.MODE_PRIVATE)
        // Only non-empty String values under keys with UARepository.KEY_PREFIX count. A prefixed
        // key holding "" or a non-String value leaves the result false.
        val hasPreexistingUa = uaPrefs.all.any { (key, value) ->
            key.startsWith(UARepository.KEY_PREFIX) && value is String && value.isNotEmpty()
        }
        // commit writes synchronously, so a read right after this call sees the new value.
        prefs.edit().putBoolean(SP_KEY_PREEXISTING_UA, hasPreexistingUa).commit()
    }

    /** True when user agreement data existed before; also true if the state can't be read. */
    fun hadPreexistingUaData(): Boolean {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(2)) {
            return runtimeDirector.invocationDispatch(2, this, *ArrayHelper.EMPTY) as Boolean
        }

        return try {
            // Capturing first makes sure the flag exists, so the false default on the next line
            // only applies if the capture wrote nothing.
            captureInstallState(ComboApplication.getContext())
            preferences().getBoolean(SP_KEY_PREEXISTING_UA, false)
        } catch (error: Exception) {
            ComboLog.i("$TAG read install state failed", error)
            // On failure this answers that data already existed, not that it is missing.
            true
        }
    }

    fun isResolved(): Boolean {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(3)) {
            return runtimeDirector.invocationDispatch(3, this, *ArrayHelper.EMPTY) as Boolean
        }

        return try {
            preferences().getBoolean(SP_KEY_RESOLVED, false)
        } catch (error: Exception) {
            ComboLog.i("$TAG read resolved flag failed", error)
            false
        }
    }

    fun saveResolved() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(4)) {
            runtimeDirector.invocationDispatch(4, this, *ArrayHelper.EMPTY)
            return
        }

        // Marking the flow resolved also ends any pending retry, in the same atomic edit.
        try {
            preferences().edit()
                .putBoolean(SP_KEY_RESOLVED, true)
                .remove(SP_KEY_PENDING_RETRY)
                .commit()
        } catch (error: Exception) {
            ComboLog.i("$TAG save resolved flag failed", error)
        }
    }

    fun isShown(): Boolean {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(5)) {
            return runtimeDirector.invocationDispatch(5, this, *ArrayHelper.EMPTY) as Boolean
        }

        return try {
            preferences().getBoolean(SP_KEY_SHOWN, false)
        } catch (error: Exception) {
            ComboLog.i("$TAG read shown flag failed", error)
            false
        }
    }

    fun saveShown() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(6)) {
            runtimeDirector.invocationDispatch(6, this, *ArrayHelper.EMPTY)
            return
        }

        try {
            // Like saveResolved, clears the retry flag. It does not set resolved.
            preferences().edit()
                .putBoolean(SP_KEY_SHOWN, true)
                .remove(SP_KEY_PENDING_RETRY)
                .commit()
        } catch (error: Exception) {
            ComboLog.i("$TAG save shown flag failed", error)
        }
    }

    fun isAgreed(): Boolean {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(7)) {
            return runtimeDirector.invocationDispatch(7, this, *ArrayHelper.EMPTY) as Boolean
        }

        return try {
            preferences().getBoolean(SP_KEY_AGREED, false)
        } catch (error: Exception) {
            ComboLog.i("$TAG read agreed flag failed", error)
            false
        }
    }

    fun saveAgreed() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(8)) {
            runtimeDirector.invocationDispatch(8, this, *ArrayHelper.EMPTY)
            return
        }

        try {
            // Agreeing implies the prompt was shown and the flow resolved, so after this call
            // isAgreed, isShown and isResolved all return true in one atomic commit.
            preferences().edit()
                .putBoolean(SP_KEY_AGREED, true)
                .putBoolean(SP_KEY_SHOWN, true)
                .putBoolean(SP_KEY_RESOLVED, true)
                .remove(SP_KEY_PENDING_RETRY)
                .commit()
        } catch (error: Exception) {
            ComboLog.i("$TAG save agreed flag failed", error)
        }
    }

    fun isPendingRetry(): Boolean {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(9)) {
            return runtimeDirector.invocationDispatch(9, this, *ArrayHelper.EMPTY) as Boolean
        }

        return try {
            preferences().getBoolean(SP_KEY_PENDING_RETRY, false)
        } catch (error: Exception) {
            ComboLog.i("$TAG read pending retry failed", error)
            false
        }
    }

    fun savePendingRetry() {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(10)) {
            runtimeDirector.invocationDispatch(10, this, *ArrayHelper.EMPTY)
            return
        }

        try {
            // Only sets the flag. saveResolved, saveShown or saveAgreed clear it.
            preferences().edit().putBoolean(SP_KEY_PENDING_RETRY, true).commit()
        } catch (error: Exception) {
            ComboLog.i("$TAG save pending retry failed", error)
        }
    }

    fun permissionsUrl(): String? {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(11)) {
            return runtimeDirector.invocationDispatch(11, this, *ArrayHelper.EMPTY) as String?
        }

        // A config read that throws is treated the same as a missing entry.
        val url = try {
            ConfigCenter.currentConfig().optUrl(URL_KEY)
        } catch (error: Exception) {
            ComboLog.i("$TAG read combo URL config $URL_KEY failed", error)
            null
        }
        if (url.isNullOrBlank()) {
            ComboLog.i("$TAG combo URL config $URL_KEY empty, skip")
        }
        // Blank values count as absent. For example, "  " gives null, the same as no entry.
        return url?.takeIf { it.isNotBlank() }
    }

    fun fetchPermissions(
        url: String,
        callback: ComboResponseCallback<List<KoreaPermissionGroup>?>
    ) {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(12)) {
            runtimeDirector.invocationDispatch(12, this, url, callback)
            return
        }

        // Logs only the environment and client type, not the URL or app id.
        ComboLog.i("$TAG request begin: env=${ConfigCenter.currentConfig().env}, clientType=${SDKInfo.getClientType()}")

        ComboNetClient.default().requestUrl(url)
            .withClientConfig { client ->
                client.callTimeout(5, TimeUnit.SECONDS)
                    .addInterceptor(object : Interceptor {
                        // Passes the response on unchanged and only logs it. The media type drops
                        // any parameters, so "application/json; charset=utf-8" is logged as
                        // application/json, and a response without a body or content type is
                        // logged as unknown.
                        override fun intercept(chain: Interceptor.Chain): Response {
                            val response = chain.proceed(chain.request())
                            val contentType = response.body?.contentType()
                            val contentTypeText = contentType?.let { "${it.type}/${it.subtype}" } ?: "unknown"
                            ComboLog.i("$TAG HTTP status=${response.code}, contentType=$contentTypeText")
                            return response
                        }
                    })
            }.withRequestConfig { builder ->
                builder.queries(
                    "app_id" to ConfigCenter.currentConfig().appId.toString(),
                    "client_type" to SDKInfo.getClientType().toString()
                )
                // fullCommonHeader runs after these headers are set, so it can add to this builder
                // or override these entries.
                builder.headers("Content-Type" to "application/json", "Accept" to "application/json")
                ComboNetClient.fullCommonHeader(builder)
            }.enqueue(object :
                    ComboResponseCallback<KoreaPermissionsData>() {
                    override fun onSuccess(response: KoreaPermissionsData?) {
                        // The raw payload's data is turned into groups by
                        // KoreaPermissionsEntityHelper. Both the response and the parsed list may
                        // be null.
                        val groups = KoreaPermissionsEntityHelper.parseGroups(response?.data)
                        // Null groups count as empty and null permission lists count as 0. For
                        // example, groups with 3, 2 and null permissions give 5.
                        val permissionCount = groups.orEmpty().sumOf { group ->
                            group.permissions?.size ?: 0
                        }
                        ComboLog.i("$TAG response parsed: groups=${groups?.size ?: 0}, permissions=$permissionCount")
                        // The parsed list, possibly null, goes straight to the caller. No flags
                        // are saved here, so persisting the result is up to the caller.
                        callback.onSuccess(groups)
                    }

                    override fun onFailure(errCode: Int, t: Throwable) {
                        // Only exception class names are logged here. The full throwable goes to
                        // the caller's callback.
                        ComboLog.i("$TAG fetch failed: code=$errCode causes=${failureTypes(t)}")
                        callback.onFailure(errCode, t)
                    }
                })
    }

    /**
     * Walks the cause chain and collects at most 4 simple class names. For example, an IOException
     * caused by a SocketTimeoutException gives "IOException -> SocketTimeoutException". A null
     * throwable gives an empty string.
     */
    private fun failureTypes(t: Throwable?): String {
        val runtimeDirector = m__m
        if (runtimeDirector != null && runtimeDirector.isRedirect(13)) {
            return runtimeDirector.invocationDispatch(13, this, t) as String
        }

        val causes = mutableListOf<String>()
        var throwable = t
        // The cap of 4 also stops the loop on a cause chain that refers back to itself.
        while (throwable != null && causes.size < 4) {
            causes.add(throwable::class.java.simpleName)
            throwable = throwable.cause
        }
        return causes.joinToString(" -> ")
    }
}
