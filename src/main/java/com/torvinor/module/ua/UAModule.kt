package com.torvinor.module.ua

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.ua.constants.UADomain
import com.torvinor.module.ua.korea.KoreaPermissionsManager
import com.torvinor.module.ua.korea.KoreaPermissionsRepository
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.interf.IUAModule
import com.landaren.combo.interf.IUAModuleInternal
import java.util.concurrent.atomic.AtomicLong

object UAModule : IUAModuleInternal {

    private val mainHandler = Handler(Looper.getMainLooper())
    private val loginRequests = AtomicLong()

    private var skipUA = false

    /**
     * While set, every show path reports onSkip to its callback and opens no UI.
     */
    override fun setSkipFlag(skip : Boolean) {
        skipUA = skip
    }



    override fun setEnable(enable: Boolean) {
        UserAgreementHandler.getInstance().setEnable(enable)
    }

    override fun showWithToken(params: String, callback: IUAModule.IUACallback) {
        // Every login request takes a new id before the thread check. A logout or a later request
        // raises the counter, so a post still queued from an older request sees a mismatch and is
        // dropped.
        val requestId = loginRequests.incrementAndGet()
        // Already on the main thread, the request runs at once, so nothing can supersede it and no
        // id check is needed.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            showWithTokenOnMain(params, callback)
            return
        }
        mainHandler.post {
            // A newer login request or a logout supersedes this one
            if (requestId != loginRequests.get()) {
                return@post
            }
            showWithTokenOnMain(params, callback)
        }
    }

    private fun showWithTokenOnMain(token: String, callback: IUAModule.IUACallback) {
        // The login callback is registered before any pending Korea permissions login is
        // cancelled. The skip branch clears it again so no registration outlives a request that
        // never shows UI.
        val loginCallback = CallbackManager.registerLoginCallback(callback)
        KoreaPermissionsManager.cancelPendingLogin()
        if (skipUA) {
            CallbackManager.clearCallback(loginCallback)
            loginCallback.onSkip("auto test skip")
            return
        }
        (UserAgreementHandler.getInstance().showWithToken(token, loginCallback))
    }

    override fun onAccountLogout() {
        // Raising the counter makes any showWithToken post still queued discard itself, since its
        // id no longer matches.
        loginRequests.incrementAndGet()
        CallbackManager.invalidateLogin()
        KoreaPermissionsManager.cancelPendingLogin()
    }

    override fun hide() {
        UserAgreementHandler.getInstance().hide()
    }

    override fun show(callback: IUAModule.IUACallback) {
        if (skipUA) {
            callback.onSkip("auto test skip")
            return;
        }
        if (!registerIndependentCallback(callback)) {
            return
        }
        (UserAgreementHandler.getInstance().showUserAgreement(callback))
    }

    override fun showWithParams(params: String, callback: IUAModule.IUACallback) {
        if (skipUA) {
            callback.onSkip("auto test skip")
            return;
        }
        if (!registerIndependentCallback(callback)) {
            return
        }
        (UserAgreementHandler.getInstance().showUserAgreementWithParams(params, callback))
    }

    override fun showWithParams(
        params: String,
        callback: IUAModule.IUACallback,
        activityCallback: IUAModule.IUAActivityCallback
    ) {
        if (skipUA) {
            callback.onSkip("auto test skip")
            return
        }
        if (!registerIndependentCallback(callback)) {
            return
        }
        // The activity-finish callback is registered only after the main callback was accepted, so
        // a refused request leaves none behind.
        CallbackManager.registerActivityFinishCallback(activityCallback)
        (UserAgreementHandler.getInstance().showUserAgreementWithParams(params, callback))
    }

    override fun showWithParamsCompliance(params: String, callback: IUAModule.IUACallback) {
        if (skipUA) {
            callback.onSkip("auto test skip")
            return
        }
        if (!registerIndependentCallback(callback)) {
            return
        }
        UserAgreementHandler.getInstance().showUserAgreementWithParamsV2(params, callback)
    }

    override fun showWithParamsCompliance(
        params: String,
        callback: IUAModule.IUACallback,
        activityCallback: IUAModule.IUAActivityCallback
    ) {
        if (skipUA) {
            callback.onSkip("auto test skip")
            return
        }
        if (!registerIndependentCallback(callback)) {
            return
        }
        CallbackManager.registerActivityFinishCallback(activityCallback)
        UserAgreementHandler.getInstance().showUserAgreementWithParamsV2(params, callback)
    }

    /**
     * Returns false when CallbackManager refuses the registration, which the log ties to a pending
     * login. The caller then gets onRefuse and must stop without showing anything.
     */
    private fun registerIndependentCallback(callback: IUAModule.IUACallback): Boolean {
        if (CallbackManager.registerCallback(callback)) {
            return true
        }

        ComboLog.i("UA independent agreement rejected while login is pending")
        callback.onRefuse()
        return false
    }

    fun show(callback: IInvokeCallback, obj: Any?, test: String) {
        show(object : IUAModule.IUACallback {
            override fun onShown() {
            }

            // Only the skip outcome clears the registration here. Accept and refuse do nothing in
            // this wrapper.
            override fun onSkip(reason: String) {
                CallbackManager.clearCallback(this)
            }

            override fun onAccept() {
            }

            override fun onRefuse() {
            }
        })
    }

    override fun setDataReporter(reporter: (Boolean, Any) -> Unit) {
        UserAgreementHandler.setDataReporter(reporter)
    }

    override fun getCurrentUserAgreementUrl(): String {
        // An empty channel id string becomes "0.0.0". The four URL getters differ only in the
        // first argument: 1, 2, 4 or 5.
        val version = UAContext.getChannelId().toString().ifEmpty { "0.0.0" }
        return UADomain.getAgreementUrl(
            1,
            UAContext.getAppId() ?: "",
            UAContext.getLanguage(),
            version,
            UAContext.getGameBiz()
        )
    }

    override fun getCurrentPrivacyAgreementUrl(): String {
        val version = UAContext.getChannelId().toString().ifEmpty { "0.0.0" }
        return UADomain.getAgreementUrl(
            2,
            UAContext.getAppId() ?: "",
            UAContext.getLanguage(),
            version,
            UAContext.getGameBiz()
        )
    }

    override fun getCurrentMinorsAgreementUrl(): String {
        val version = UAContext.getChannelId().toString().ifEmpty { "0.0.0" }
        return UADomain.getAgreementUrl(
            4,
            UAContext.getAppId() ?: "",
            UAContext.getLanguage(),
            version,
            UAContext.getGameBiz()
        )
    }

    override fun getCurrentThirdPartyAgreementUrl(): String {
        val version = UAContext.getChannelId().toString().ifEmpty { "0.0.0" }
        return UADomain.getAgreementUrl(
            5,
            UAContext.getAppId() ?: "",
            UAContext.getLanguage(),
            version,
            UAContext.getGameBiz()
        )
    }

    override fun init(context: Application) {
        // A failed install-state capture is logged and swallowed, so init always returns normally.
        try {
            KoreaPermissionsRepository.captureInstallState(context)
        } catch (e: Exception) {
            ComboLog.i("KoreaPermissions capture install state failed", e)
        }
    }

    override fun setEnvironment(env: Int) {
        UserAgreementHandler.getInstance().setEnv(env.toString())
    }

    override fun setLanguage(lang: String) {
        UserAgreementHandler.getInstance().setLanguage(lang)
    }

}
