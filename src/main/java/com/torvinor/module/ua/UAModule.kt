/*
 * Shows the user agreement screens for the game and answers with one of four outcomes: shown,
 * skip, accept or refuse. Each show call first checks a skip flag, which answers skip without
 * showing anything. Otherwise it registers its callback with CallbackManager and passes the
 * request to UserAgreementHandler. Token-based shows run on the main thread, and a shared counter
 * lets a later token show or a logout drop one that is still queued. The nested Dispatcher maps
 * the game's string-named calls onto these methods and turns every outcome into a JSON answer or
 * notification for that call's index.
 */
package com.torvinor.module.ua

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.ua.constants.UADomain
import com.torvinor.module.ua.korea.KoreaPermissionsManager
import com.torvinor.module.ua.korea.KoreaPermissionsRepository
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.framework.DefaultInvokeCallback
import com.landaren.combo.framework.InvokeNotify
import com.landaren.combo.interf.IUAModule
import com.landaren.combo.interf.IUAModuleInternal
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicLong

object UAModule : IUAModuleInternal {

    /**
     * Used only by showWithToken, to move work off background threads onto the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Sequence number for login requests; showWithToken and onAccountLogout both increment it, so
     * a queued post can tell whether it is still the newest.
     */
    private val loginRequests = AtomicLong()

    /**
     * When true, every show method answers onSkip("auto test skip") at once and never reaches
     * UserAgreementHandler.
     */
    private var skipUA = false

    override fun setSkipFlag(skip: Boolean) {
        skipUA = skip
    }

    override fun setEnable(enable: Boolean) {
        UserAgreementHandler.getInstance().setEnable(enable)
    }

    override fun showWithToken(params: String, callback: IUAModule.IUACallback) {
        // The increment happens before the thread check, so a main-thread call also makes any
        // earlier queued request stale. For example, request 5 is queued, then a logout raises the
        // counter to 6; when the post runs it sees 5 != 6 and returns, and that callback gets no
        // answer.
        val requestId = loginRequests.incrementAndGet()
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

    /**
     * The callback returned by CallbackManager is the one handed on, so every later outcome goes
     * through it. Any pending Korea permissions login is cancelled before the skip check, so it is
     * cancelled on both paths.
     */
    private fun showWithTokenOnMain(params: String, callback: IUAModule.IUACallback) {
        val loginCallback = CallbackManager.registerLoginCallback(callback)
        KoreaPermissionsManager.cancelPendingLogin()
        if (skipUA) {
            // On the skip path the registration is cleared before onSkip, because no dialog will
            // ever finish it.
            CallbackManager.clearCallback(loginCallback)
            loginCallback.onSkip("auto test skip")
            return
        }
        UserAgreementHandler.getInstance().showWithToken(params, loginCallback)
    }

    /**
     * Raising the counter drops any showWithToken still queued on the main handler, and the login
     * state in CallbackManager and the Korea permissions manager is reset as well.
     */
    override fun onAccountLogout() {
        loginRequests.incrementAndGet()
        CallbackManager.invalidateLogin()
        KoreaPermissionsManager.cancelPendingLogin()
    }

    override fun hide() {
        UserAgreementHandler.getInstance().hide()
    }

    /**
     * The skip check comes before registration, so a skipped show leaves nothing registered in
     * CallbackManager.
     */
    override fun show(callback: IUAModule.IUACallback) {
        if (skipUA) {
            callback.onSkip("auto test skip")
            return
        }
        if (!registerIndependentCallback(callback)) {
            return
        }
        UserAgreementHandler.getInstance().showUserAgreement(callback)
    }

    override fun showWithParams(params: String, callback: IUAModule.IUACallback) {
        if (skipUA) {
            callback.onSkip("auto test skip")
            return
        }
        if (!registerIndependentCallback(callback)) {
            return
        }
        UserAgreementHandler.getInstance().showUserAgreementWithParams(params, callback)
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
        // a refused request registers neither.
        CallbackManager.registerActivityFinishCallback(activityCallback)
        UserAgreementHandler.getInstance().showUserAgreementWithParams(params, callback)
    }

    override fun showWithParamsCompliance(params: String, callback: IUAModule.IUACallback) {
        if (skipUA) {
            callback.onSkip("auto test skip")
            return
        }
        if (!registerIndependentCallback(callback)) {
            return
        }
        // Same as the two-argument showWithParams except that the handler's V2 entry point is
        // used.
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
     * Returns false when CallbackManager will not take the callback. The log text ties this to a
     * pending login. In that case the caller gets onRefuse at once, on the calling thread, and no
     * dialog is shown.
     */
    private fun registerIndependentCallback(callback: IUAModule.IUACallback): Boolean {
        if (CallbackManager.registerCallback(callback)) {
            return true
        }

        ComboLog.i("UA independent agreement rejected while login is pending")
        callback.onRefuse()
        return false
    }

    /**
     * Bridges a game invoke to show(IUACallback) by forwarding each outcome to the Dispatcher
     * answer for that invoke.
     */
    fun show(callback: IInvokeCallback, obj: Any?, test: String) {
        val answer = Dispatcher.answer(callback)
        show(object : IUAModule.IUACallback {
            override fun onShown() {
                answer.onShown()
            }

            // Only the skip outcome clears the registration here.
            override fun onSkip(reason: String) {
                CallbackManager.clearCallback(this)
                answer.onSkip(reason)
            }

            override fun onAccept() {
                answer.onAccept()
            }

            override fun onRefuse() {
                answer.onRefuse()
            }
        })
    }

    override fun setDataReporter(reporter: ((Boolean, Any?) -> Unit)?) {
        UserAgreementHandler.dataReporter = reporter
    }

    override fun getCurrentUserAgreementUrl(): String {
        // The channel id is turned into a string, and an empty string falls back to "0.0.0". The
        // four URL getters differ only in the first argument passed to UADomain.getAgreementUrl.
        val version = UAContext.getChannelId().toString().ifEmpty { "0.0.0" }
        return UADomain.getAgreementUrl(
            1,
            UAContext.appId,
            UAContext.language,
            version,
            UAContext.getGameBiz()
        )
    }

    override fun getCurrentPrivacyAgreementUrl(): String {
        val version = UAContext.getChannelId().toString().ifEmpty { "0.0.0" }
        return UADomain.getAgreementUrl(
            2,
            UAContext.appId,
            UAContext.language,
            version,
            UAContext.getGameBiz()
        )
    }

    override fun getCurrentMinorsAgreementUrl(): String {
        val version = UAContext.getChannelId().toString().ifEmpty { "0.0.0" }
        return UADomain.getAgreementUrl(
            4,
            UAContext.appId,
            UAContext.language,
            version,
            UAContext.getGameBiz()
        )
    }

    override fun getCurrentThirdPartyAgreementUrl(): String {
        val version = UAContext.getChannelId().toString().ifEmpty { "0.0.0" }
        return UADomain.getAgreementUrl(
            5,
            UAContext.appId,
            UAContext.language,
            version,
            UAContext.getGameBiz()
        )
    }

    override fun init(context: Application) {
        try {
            // Any exception from capturing the install state is only logged, so init itself never
            // fails because of it.
            KoreaPermissionsRepository.captureInstallState(context)
        } catch (e: Exception) {
            ComboLog.i("KoreaPermissions capture install state failed", e)
        }
    }

    override fun setEnvironment(env: Int) {
        // The handler takes the environment as a string; the game's set_environment call passes
        // its "env" value straight through instead.
        UserAgreementHandler.getInstance().setEnv(env.toString())
    }

    override fun setLanguage(lang: String) {
        UserAgreementHandler.getInstance().setLanguage(lang)
    }

    /**
     * The game's calls, by their invoke names. Each show call answers its index once per event,
     * with data {"event": "shown" | "skip" | "accept" | "refuse", "reason"?}; the activity-finish
     * callback of the *_with_activity_callback forms answers {"event": "activity_finish",
     * "is_accepted"}. Reports set by set_data_reporter reach the game as notifications.
     */
    object Dispatcher : IComboDispatcher {
        /**
         * Module name attached to each invoke answer and to data_report notifications.
         */
        private const val MODULE = "user_agreement"

        override fun invoke(functionName: String, params: String?, index: Int) {
            // Null params become "" and unparseable params become an empty object, so the opt
            // getters fall back to their defaults. For example, set_enable with params "oops"
            // calls setEnable(false), and set_language with no params calls setLanguage("").
            val paramsStr = params ?: ""
            val json = try {
                JSONObject(paramsStr)
            } catch (e: Exception) {
                JSONObject()
            }
            // Every answer for this call, including later dialog outcomes, is reported against
            // this index.
            val callback = DefaultInvokeCallback(index, functionName, MODULE)
            when (functionName) {
                "show" -> show(callback, null, "")
                "show_with_params" -> showWithParams(paramsStr, answer(callback))
                "show_with_params_with_activity_callback" ->
                    showWithParams(paramsStr, answer(callback), activityAnswer(callback))
                "show_with_params_compliance" -> showWithParamsCompliance(paramsStr, answer(callback))
                "show_with_params_compliance_with_activity_callback" ->
                    showWithParamsCompliance(paramsStr, answer(callback), activityAnswer(callback))
                "show_with_token" -> showWithToken(paramsStr, answer(callback))
                "hide" -> done(callback) { hide() }
                "on_account_logout" -> done(callback) { onAccountLogout() }
                "set_enable" -> done(callback) { setEnable(json.optBoolean("enable")) }
                "set_skip_flag" -> done(callback) { setSkipFlag(json.optBoolean("skip")) }
                "set_environment" -> done(callback) { UserAgreementHandler.getInstance().setEnv(json.optString("env")) }
                "set_language" -> done(callback) { setLanguage(json.optString("language")) }
                "set_data_reporter" -> done(callback) {
                    // Each report becomes a notification of the form
                    // {"event":"data_report","accepted":..,"protocol":..}. JSONObject.wrap
                    // converts the protocol object into a JSON-compatible value.
                    setDataReporter { accepted, protocol ->
                        InvokeNotify.notify(
                            MODULE,
                            JSONObject().put("event", "data_report").put("accepted", accepted)
                                .put("protocol", JSONObject.wrap(protocol)).toString()
                        )
                    }
                }
                else -> url(functionName)?.let {
                    // The URL getters can also be reached through invoke, where they answer
                    // success with {"url": ...}.
                    callback.callbackSuccess("success", JSONObject().put("url", it))
                } ?: run {
                    // A name with no match gets code -10 only when the index is non-negative;
                    // otherwise nothing is sent back.
                    if (index >= 0) {
                        DefaultInvokeCallback(index, "", "").callback(
                            -10,
                            "no such method: $functionName found in combo."
                        )
                    }
                }
            }
        }

        /**
         * Only the four URL getters are served synchronously; every other name returns an error
         * JSON with "ret" as the string "-10".
         */
        override fun invokeReturn(functionName: String, params: String?): String {
            val url = url(functionName)
                ?: return "{\"ret\":\"-10\",\"msg\":\"no such method: $functionName found in ${this::class.java.name}\"}"
            return JSONObject().put("ret", "0").put("msg", "success")
                .put("data", JSONObject().put("url", url)).toString()
        }

        private fun url(functionName: String): String? = when (functionName) {
            "get_current_user_agreement_url" -> getCurrentUserAgreementUrl()
            "get_current_privacy_agreement_url" -> getCurrentPrivacyAgreementUrl()
            "get_current_minors_agreement_url" -> getCurrentMinorsAgreementUrl()
            "get_current_third_party_agreement_url" -> getCurrentThirdPartyAgreementUrl()
            else -> null
        }

        /**
         * The action runs first, so success is reported only after it returns; if the action
         * throws, no answer is sent.
         */
        private fun done(callback: IInvokeCallback, action: () -> Unit) {
            action()
            callback.callbackSuccess("success")
        }

        /**
         * Each outcome uses its event name both as the success message and as the "event" field of
         * the data.
         */
        internal fun answer(callback: IInvokeCallback) = object : IUAModule.IUACallback {
            override fun onShown() = send("shown")

            override fun onSkip(reason: String) = send("skip", reason)

            override fun onAccept() = send("accept")

            override fun onRefuse() = send("refuse")

            // Only onSkip passes a reason, so "reason" appears only in skip answers.
            private fun send(event: String, reason: String? = null) {
                val data = JSONObject().put("event", event)
                reason?.let { data.put("reason", it) }
                callback.callbackSuccess(event, data)
            }
        }

        /**
         * Answers the same index a second time, with the accept state reported when the agreement
         * activity finishes.
         */
        private fun activityAnswer(callback: IInvokeCallback) = object : IUAModule.IUAActivityCallback {
            override fun invoke(isAccepted: Boolean) {
                callback.callbackSuccess(
                    "activity_finish",
                    JSONObject().put("event", "activity_finish").put("is_accepted", isAccepted)
                )
            }
        }
    }

}
