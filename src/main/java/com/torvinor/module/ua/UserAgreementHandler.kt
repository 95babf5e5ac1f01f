/*
 * Decides whether to show a user agreement page or skip it. The decision comes from cached
 * agreement state and the parameters passed in, and a server version check runs alongside that
 * updates the cache. Callers register callbacks with CallbackManager under a generation number.
 * Every late event (timeout, server reply, page accept or refuse, Korean permission screen) first
 * checks that generation, so stale events reach no callback. The V2 external flow races a
 * main-thread timeout against the server reply, and a shared checkFinished flag lets only the
 * first of them decide. Accepting stores needShow -1 and refusing stores 1, before the callbacks
 * are notified.
 */
package com.torvinor.module.ua

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData
import com.torvinor.module.ua.constants.UADomain
import com.torvinor.module.ua.data.UserAgreementCacheEntity
import com.torvinor.module.ua.data.UserAgreementEntity
import com.torvinor.module.ua.data.UserAgreementInfoEntity
import com.torvinor.module.ua.data.source.UARepository
import com.torvinor.module.ua.data.source.remote.UAServerApi
import com.torvinor.module.ua.korea.KoreaPermissionsManager
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.base.utils.Utility
import com.torvinor.support.constants.ComboConfigKeys
import com.landaRen.support.utils.GsonUtils
import com.landaRen.support.utils.MessageUtils
import com.landaren.combo.MHYCombo
import com.landaren.combo.common.ComboResponseCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IUAModule
import com.landaren.combo.tracer.ComboTracker
import com.landaren.combo.utils.JSONHelper
import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector
import org.json.JSONObject

/**
 * User Agreement Handler
 */
class UserAgreementHandler {

    /**
     * Set only through setEnable. While false, showUserAgreementWithCache answers every
     * token-based request with onSkip, although compareProtocol still runs and caches a modified
     * server answer.
     */
    @JvmField
    var internalUaEnable: Boolean = false

    /**
     * Resolves the repository from ServiceLocator on every call and keeps no field, so each read
     * and save below goes through the provider's current instance.
     */
    private fun getUaRepository(): UARepository {
        // Every method opens with this guard. When m__m reports the method's index as redirected,
        // the arguments go to invocationDispatch and the body below is not run. Here the
        // dispatched result is cast to UARepository.
        return if (m__m?.isRedirect(0) == true) {
            m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY) as UARepository
        } else {
            ServiceLocator.provideUaRepository()
        }
    }

    fun setEnv(env: String?) {
        if (m__m?.isRedirect(1) == true) {
            m__m?.invocationDispatch(1, this, env)
            return
        }

        // A value that fails numberValid is logged and leaves UADomain, ConfigCenter and UAContext
        // unchanged. The caller gets no error.
        if (!Utility.numberValid(env)) {
            ComboLog.d(MessageUtils.makeMessage("Setting environment from ua module failed", "Env($env) is not string of a number"))
            return
        }
        // The same integer goes to the domain, config center and UA context so all three agree.
        // appId is then looked up for this env and the SDK's own game biz.
        UADomain.setEnv(env!!.toInt(), SDKInfo.gameBiz())
        ConfigCenter.setEnv(env.toInt(), SDKInfo.gameBiz()) // setting env to config center
        UAContext.env = env.toInt()
        val envInfo = SDKInfo.envInfoByEnvAndGameBiz(env.toInt(), SDKInfo.gameBiz())
        UAContext.appId = envInfo.appId.toString()
    }

    fun setLanguage(language: String?) {
        if (m__m?.isRedirect(2) == true) {
            m__m?.invocationDispatch(2, this, language)
            return
        }

        // A null or empty language keeps whatever UAContext.language held before.
        if (!language.isNullOrEmpty()) {
            UAContext.language = language
        } else {
            ComboLog.d(MessageUtils.makeMessage("Setting language from ua module failed", "Language is null or empty"))
        }
    }

    /**
     * Uses the external (no uid) path with the env and language already in UAContext. No callback
     * registration is made here.
     */
    fun showUserAgreement(callback: IUAModule.IUACallback) {
        if (m__m?.isRedirect(3) == true) {
            m__m?.invocationDispatch(3, this, callback)
            return
        }

        // default will show user agreement
        showExternalUserAgreement(callback)
    }

    fun showUserAgreementWithParams(params: String?, callback: IUAModule.IUACallback) {
        if (m__m?.isRedirect(4) == true) {
            m__m?.invocationDispatch(4, this, params, callback)
            return
        }

        try { // parse params
            val envMap = JSONObject(requireNotNull(params))
            val env = envMap.getString("env")
            val language = envMap.getString("language")
            val gameBiz = envMap.optString("game_biz")
            // check env and language whether not is null
            require(!env.isNullOrEmpty())
            require(!language.isNullOrEmpty())
            setEnv(env)
            setLanguage(language)
            // Overwrites the appId that setEnv derived from SDKInfo.gameBiz(). It uses game_biz
            // from the params, or optString's default when that key is absent.
            val envInfo = SDKInfo.envInfoByEnvAndGameBiz(env.toInt(), gameBiz)
            UAContext.appId = envInfo.appId.toString()
            showExternalUserAgreement(callback)
        } catch (e: Exception) {
            val message = MessageUtils.makeMessage("Not show user agreement with parameters", "An error occurred", e)
            ComboLog.d(message, e)
            callback.onSkip(message)
            CallbackManager.clearCallback(callback)
        }
    }

    /**
     * 强制走新的降级逻辑
     */
    fun showUserAgreementWithParamsV2(params: String?, callback: IUAModule.IUACallback) {
        if (m__m?.isRedirect(5) == true) {
            m__m?.invocationDispatch(5, this, params, callback)
            return
        }

        try { // parse params
            val envMap = JSONObject(requireNotNull(params))
            val env = envMap.getString("env")
            val language = envMap.getString("language")
            val gameBiz = envMap.optString("game_biz")
            // check env and language whether not is null
            require(!env.isNullOrEmpty())
            require(!language.isNullOrEmpty())
            setEnv(env)
            setLanguage(language)
            val envInfo = SDKInfo.envInfoByEnvAndGameBiz(env.toInt(), gameBiz)
            UAContext.appId = envInfo.appId.toString()
            // Any earlier registration of this callback is dropped before registering it again.
            // When registerCallback returns false, the caller gets onRefuse instead of onSkip, and
            // no page or server check starts.
            CallbackManager.clearCallback(callback)
            if (!CallbackManager.registerCallback(callback)) {
                callback.onRefuse()
                return
            }
            showExternalUserAgreementV2(callback)
        } catch (e: Exception) {
            val message = MessageUtils.makeMessage("Not show user agreement with parameters", "An error occurred", e)
            ComboLog.d(message, e)
            callback.onSkip(message)
            CallbackManager.clearCallback(callback)
        }
    }

    fun showWithToken(params: String?, callback: IUAModule.IUACallback) {
        if (m__m?.isRedirect(6) == true) {
            m__m?.invocationDispatch(6, this, params, callback)
            return
        }

        // Empty params end the request before parsing. No Korean permission trigger is marked on
        // this path.
        if (TextUtils.isEmpty(params)) {
            CallbackManager.clearCallback(callback)
            callback.onSkip(MessageUtils.makeMessage("Not show user agreement with token", "Empty params"))
            return
        }
        val uaParams = GsonUtils.toMaps<Any?>(params)

        val uid = uaParams["uid"] as String?
        val token = uaParams["token"] as String?
        if (!uid.isNullOrEmpty()) {
            // The per-uid cache also rebuilds lastUserAgreementProtocol from UAContext and the
            // cached major. onAccept and onRefuse later pass that object to dataReporter on
            // oversea configs. For example, an appId of "4" becomes 4, and a non-numeric one
            // becomes 0.
            val internalUserAgreementCache = getUaRepository().getInternalUserAgreementInfo(uid)
            internalUserAgreementCache?.let {
                lastUserAgreementProtocol = UserAgreementEntity()
                lastUserAgreementProtocol.appid = UAContext.appId.toLongOrNull() ?: 0
                lastUserAgreementProtocol.language = UAContext.language
                lastUserAgreementProtocol.major = it.major
                ComboLog.i("save lastUserAgreementProtocol: $lastUserAgreementProtocol")
            }
            // needShow == -1: the cached agreement needs no showing
            val needShowUserAgreement = internalUserAgreementCache?.let {
                // A missing cache yields true, so the first request for a uid shows the page. A
                // cached needShow of 1 also shows it, and only -1 skips.
                it.needShow != -1
            } ?: true

            // The safe casts turn a missing or wrongly typed country_code into null and guest into
            // false. The trigger is marked before the decision. Skip branches below clear it, and
            // the no-update oversea branch and onAccept consume it.
            val countryCode = uaParams["country_code"] as? String
            val isGuest = (uaParams["guest"] as? Boolean) == true
            KoreaPermissionsManager.markPendingTrigger(uid, countryCode, isGuest)
            showUserAgreementWithCache(
                uid, token,
                uaParams, internalUserAgreementCache,
                needShowUserAgreement, callback
            )
        } else {
            // An empty uid reads no cache and marks no trigger.
            CallbackManager.clearCallback(callback)
            callback.onSkip(MessageUtils.makeMessage("Not show user agreement with token", "User Id is null or empty"))
        }
    }

    /**
     * With the feature off, the call skips. On a non-oversea config it opens the ProtocolManager
     * page or skips by the cached needShow. When enabled on oversea, it defers to
     * showUserAgreement, which also checks token, country code and guest. compareProtocol runs
     * after any of these branches, even when the caller was skipped.
     */
    private fun showUserAgreementWithCache(
        userId: String,
        token: String?,
        uaParams: Map<String, Any?>,
        cacheEntity: UserAgreementCacheEntity?,
        needShowUserAgreement: Boolean, callback: IUAModule.IUACallback
    ) {
        if (m__m?.isRedirect(7) == true) {
            m__m?.invocationDispatch(7, this, userId, token, uaParams, cacheEntity, needShowUserAgreement, callback)
            return
        }

        if (!internalUaEnable || !ConfigCenter.currentConfig().isOversea) {
            if (!internalUaEnable) {
                KoreaPermissionsManager.clearPendingTrigger(userId)
                CallbackManager.clearCallback(callback)
                callback.onSkip(MessageUtils.makeMessage("Not show user agreement with token", "Internal user agreement is disabled"))
            } else if (needShowUserAgreement) {
                openPageUserAgreement(userId, token, cacheEntity, callback)
            } else {
                KoreaPermissionsManager.clearPendingTrigger(userId)
                CallbackManager.clearCallback(callback)
                callback.onSkip("not show user agreement | not updated")
            }
        } else {
            showUserAgreement(
                userId,
                uaParams["token"] as String?,
                uaParams["country_code"] as String?,
                uaParams["guest"] as? Boolean ?: false,
                callback,
                needShowUserAgreement,
                cacheEntity
            )
        }
        // request server for check whether user agreement needs to update
        compareProtocol(cacheEntity, needShowUserAgreement) { saveEntity: UserAgreementCacheEntity ->
            // An answer that the shown page stored meanwhile wins over the snapshot's needShow.
            if (needShowUserAgreement) getUaRepository().getInternalUserAgreementInfo(userId)?.let { saveEntity.needShow = it.needShow }
            // Saved under userId, so the next showWithToken for this uid reads the server's major
            // and the merged needShow.
            getUaRepository().saveInternalUserAgreementInfo(userId, saveEntity)
        }
    }

    /**
     * The decision uses only the cached snapshot. The page may therefore open with the old update
     * flag while compareProtocol is still waiting. A skip also clears the activity-finish
     * callback.
     */
    private fun showExternalUserAgreement(callback: IUAModule.IUACallback) {
        if (m__m?.isRedirect(8) == true) {
            m__m?.invocationDispatch(8, this, callback)
            return
        }

        val externalUserAgreementCache = getUaRepository().getExternalUserAgreementInfo()
        val needShowUserAgreement = externalUserAgreementCache?.let {
            it.needShow != -1
        } ?: true
        if (needShowUserAgreement) {
            openPageUserAgreement(null, null, externalUserAgreementCache, callback)
        } else {
            CallbackManager.clearCallback(callback)
            CallbackManager.clearActivityFinishCallback()
            callback.onSkip(MessageUtils.makeMessage("Not show user agreement", "No update"))
        }
        compareProtocol(externalUserAgreementCache, needShowUserAgreement) { saveEntity: UserAgreementCacheEntity ->
            // An answer that the shown page stored meanwhile wins over the snapshot's needShow.
            if (needShowUserAgreement) getUaRepository().getExternalUserAgreementInfo()?.let { saveEntity.needShow = it.needShow }
            getUaRepository().saveExternalUserAgreementInfo(saveEntity)
        }
    }

    /**
     * Stage 0 is sent before the request, 1 on a server reply and 2 on failure. The caller's map
     * is changed in place to carry ua_env and ua_language. A missing account module reports an
     * empty account type and id.
     */
    private fun reportExternalUaV2Event(stage: Int, ext: HashMap<String, Any>) {
        if (m__m?.isRedirect(9) == true) {
            m__m?.invocationDispatch(9, this, stage, ext)
            return
        }

        val event = ExternalUaV2Event(stage)
        ext["ua_env"] = UAContext.env
        ext["ua_language"] = UAContext.language
        ComboTracker.logUserBehavior(
                event,
                SDKData.getInstance().gameData.roleId,
                MHYCombo.accountModule()?.accountType ?: "",
                MHYCombo.accountModule()?.accountId ?: "",
                ext
        )
    }

    // 走新业务逻辑，本地缓存校验、超时拉起逻辑
    private fun showExternalUserAgreementV2(callback: IUAModule.IUACallback) {
        if (m__m?.isRedirect(10) == true) {
            m__m?.invocationDispatch(10, this, callback)
            return
        }

        // An unregistered callback ends the flow silently, with no onSkip. The captured generation
        // is handed to every later step so they act only while it is still current.
        val currentGeneration = CallbackManager.generationFor(callback) ?: return
        val externalUserAgreementCache = getUaRepository().getExternalUserAgreementInfo()
        val needShowUserAgreement = externalUserAgreementCache?.let {
            it.needShow != -1
        } ?: true

        // Read and written by three lambdas. The timeout is posted to the main handler, and both
        // server outcomes re-post to it, so all of them run on the main thread one after another.
        var checkFinished = false
        var actualShowUa = false

        val mainHandler = Handler(Looper.getMainLooper())

        // For example, a configured 3.7 becomes 3 seconds, so the timeout fires after 3000 ms
        // unless the server answers first.
        val timeoutMs = getExternalUaV2Delay()

        // The timeout decides only if no server outcome has. It trusts the cached snapshot and
        // never touches the stored cache.
        mainHandler.postDelayed({
            ComboLog.i("ExternalUA time out.")
            if (!checkFinished) {
                ComboLog.i("ExternalUA checked by time out. $needShowUserAgreement")
                checkFinished = true
                if (needShowUserAgreement) {
                    actualShowUa = true
                    openPageUserAgreement(null, null, externalUserAgreementCache, callback, currentGeneration)
                } else {
                    showExternalUserAgreementV2ShouldSkip(currentGeneration, callback, "Not show user agreement | No cached update and server timeout")
                }
            }
        }, timeoutMs)

        // 请求服务端判断是否需要更新
        compareProtocolV2(externalUserAgreementCache, timeoutMs, {
            // Rereads the cache when the reply is handled, not the snapshot taken at the start. If
            // the snapshot already wanted the page, the stored isUpdate is kept. Otherwise
            // isUpdate compares majors: cached major 3, needShow -1 and server major 4 give
            // isUpdate true and needShow 1, so the page opens. A server major of 3 gives needShow
            // -1, so the caller is skipped.
            mainHandler.post {
                ComboLog.i("ExternalUA modified: ${it.userAgreement.major}.${it.userAgreement.minimum}.${it.userAgreement.language}")
                var saveEntity = getUaRepository().getExternalUserAgreementInfo()
                val noCache = saveEntity == null
                if (saveEntity == null) {
                    saveEntity = UserAgreementCacheEntity()
                }
                if (!checkFinished) {
                    saveEntity?.run {
                        isUpdate = !noCache &&
                                (if (needShowUserAgreement) isUpdate else it.userAgreement.major - major > 0)
                        needShow = if (noCache || needShowUserAgreement || isUpdate) 1 else -1
                    }
                } else {
                    // The timeout already decided here, so isUpdate is forced true. If the page
                    // was not shown, needShow becomes 1 when the server major beats the cache or
                    // the cache already held 1. For example, cached major 2 against server major 3
                    // makes the next launch show the page. If the page was shown, its own accept
                    // or refuse sets needShow.
                    saveEntity?.isUpdate = true
                    if (!actualShowUa) {
                        saveEntity?.needShow = if (it.userAgreement.major - (saveEntity?.major ?: 0L) > 0 || saveEntity?.needShow == 1) 1 else -1
                    }
                }
                // Copied only after the comparisons above, which still need the old cached major.
                saveEntity?.run {
                    major = it.userAgreement.major
                    minimum = it.userAgreement.minimum
                }
                getUaRepository().saveExternalUserAgreementInfo(saveEntity)
                // Opens the page with the merged entity, so the page's update flag reflects this
                // reply rather than the snapshot.
                if (!checkFinished) {
                    ComboLog.i("ExternalUA checked by modified. ${saveEntity?.needShow}")
                    checkFinished = true
                    if (saveEntity?.needShow != -1) {
                        actualShowUa = true
                        openPageUserAgreement(null, null, saveEntity, callback, currentGeneration)
                    } else {
                        showExternalUserAgreementV2ShouldSkip(currentGeneration, callback, "Not show user agreement | No update")
                    }
                }
            }
        }, {
            // A reply that is not modified, or a failed request, is handled like the timeout, and
            // the cache is left as it was.
            mainHandler.post {
                ComboLog.i("ExternalUA stale.")
                if (!checkFinished) {
                    ComboLog.i("ExternalUA checked by stale. $needShowUserAgreement")
                    checkFinished = true
                    if (needShowUserAgreement) {
                        actualShowUa = true
                        openPageUserAgreement(null, null, externalUserAgreementCache, callback, currentGeneration)
                    } else {
                        showExternalUserAgreementV2ShouldSkip(currentGeneration, callback, "Not show user agreement | No cached update and server timeout")
                    }
                }
            }
        })
    }

    /**
     * @return 超时时间，单位：毫秒
     */
    private fun getExternalUaV2Delay(): Long {
        if (m__m?.isRedirect(11) == true) {
            return m__m?.invocationDispatch(11, this, *ArrayHelper.EMPTY) as Long
        }

        return (try {
            ConfigCenter.prodConfig().config[ComboConfigKeys.LAUNCH_USER_AGREEMENT_TIMEOUT].toString().toDouble().toInt()
                .coerceIn(0, MAX_EXTERNAL_UA_TIMEOUT_SECOND)
        } catch (e: Exception) {
            ComboLog.i("Failed when parse box config LAUNCH_USER_AGREEMENT_TIMEOUT, use default value $DEFAULT_EXTERNAL_UA_TIMEOUT_SECOND", e)
            DEFAULT_EXTERNAL_UA_TIMEOUT_SECOND
        }) * 1000L
    }

    private fun showUserAgreement(
        uid: String?,
        token: String?,
        countryCode: String?,
        isGuest: Boolean,
        callback: IUAModule.IUACallback,
        needShowUserAgreement: Boolean,
        cacheEntity: UserAgreementCacheEntity?
    ) {
        if (m__m?.isRedirect(12) == true) {
            m__m?.invocationDispatch(12, this, uid, token, countryCode, isGuest, callback, needShowUserAgreement, cacheEntity)
            return
        }

        // A guest passes both checks even with an empty token or country code. An empty country
        // code is then passed on through the elvis operator.
        if (!token.isNullOrEmpty() || isGuest) {
            if (!countryCode.isNullOrEmpty() || isGuest) {
                if (needShowUserAgreement) {          // will show user agreement window
                    openPageUserAgreement(uid, token, needShowUserAgreement, cacheEntity, countryCode ?: "", callback)
                } else if (KoreaPermissionsManager.consumePendingTrigger(uid)) {
                    val generationForShow = CallbackManager.currentGeneration()
                    KoreaPermissionsManager.show {
                        CallbackManager.takeCallbacksIfCurrent(generationForShow).forEach { cb ->
                            cb.onSkip("not show user agreement | no update")
                        }
                    }
                } else {
                    CallbackManager.clearCallback(callback)
                    callback.onSkip(MessageUtils.makeMessage("Not show user agreement with token", "No update"))
                }
            } else { // country code is empty will not show user agreement
                KoreaPermissionsManager.clearPendingTrigger(uid)
                CallbackManager.clearCallback(callback)
                callback.onSkip(MessageUtils.makeMessage("Not show user agreement with token", "Country code is null or empty"))
            }
        } else {
            KoreaPermissionsManager.clearPendingTrigger(uid)
            CallbackManager.clearCallback(callback)
            callback.onSkip(MessageUtils.makeMessage("Not show user agreement with token", "User token is null or empty"))
        }
    }

    /**
     * Sends the cached version, or 0/0 when there is no cache. A null or unmodified reply is
     * ignored, and failures are only logged.
     */
    private fun compareProtocol(
        cacheEntity: UserAgreementCacheEntity?,
        isShow: Boolean,
        modifiedCallback: (UserAgreementCacheEntity) -> Unit
    ) {
        if (m__m?.isRedirect(13) == true) {
            m__m?.invocationDispatch(13, this, cacheEntity, isShow, modifiedCallback)
            return
        }

        val major = cacheEntity?.major ?: 0L
        val minimum = cacheEntity?.minimum ?: 0L
        UAServerApi.compareProtocolVersion(
            major,
            minimum, object : ComboResponseCallback<UserAgreementInfoEntity>() {
                override fun onSuccess(response: UserAgreementInfoEntity?) {
                    if (response == null || !response.modified) {
                        return
                    }
                    // A cached entity is changed in place, so the object already handed to the
                    // page sees the new values. isUpdate needs an existing cache and a higher
                    // server major. For example, cache major 1, server major 2 and isShow false
                    // give needShow 1. A missing cache gives isUpdate false and needShow 1,
                    // because isShow was then true.
                    val saveEntity = cacheEntity ?: UserAgreementCacheEntity()
                    saveEntity.isUpdate = cacheEntity != null && response.userAgreement.major - saveEntity.major > 0
                    saveEntity.needShow = if (isShow || saveEntity.isUpdate) 1 else -1
                    saveEntity.major = response.userAgreement.major
                    saveEntity.minimum = response.userAgreement.minimum
                    modifiedCallback(saveEntity)
                }

                override fun onFailure(errCode: Int, t: Throwable) {
                    ComboLog.d("Compare protocol version failed, errCode: $errCode", t)
                }
            }
        )
    }

    /**
     * Unlike compareProtocol, it passes the raw reply to the caller and always ends in exactly one
     * of the two callbacks. Success reports elapsed ms, the configured delay, and whether the
     * server major exceeds the cached one. A null reply counts as major 0, so update is 0.
     */
    private fun compareProtocolV2(
            cacheEntity: UserAgreementCacheEntity?,
            delay: Long,
            modifiedCallback: (UserAgreementInfoEntity) -> Unit,
            staleCallback: () -> Unit
    ) {
        if (m__m?.isRedirect(14) == true) {
            m__m?.invocationDispatch(14, this, cacheEntity, delay, modifiedCallback, staleCallback)
            return
        }

        reportExternalUaV2Event(0, HashMap())
        val startTime = System.currentTimeMillis()
        UAServerApi.compareProtocolVersion(
            cacheEntity?.major ?: 0L,
            cacheEntity?.minimum ?: 0L,
            object : ComboResponseCallback<UserAgreementInfoEntity>() {
                override fun onSuccess(response: UserAgreementInfoEntity?) {
                    val endTime = System.currentTimeMillis()
                    val newMajor = response?.userAgreement?.major ?: 0L
                    reportExternalUaV2Event(1, hashMapOf(
                            "time" to (endTime - startTime),
                            // 如果协议版本号升了，需要展示
                            "update" to if (newMajor > (cacheEntity?.major ?: 0L)) 1 else 0,
                            "box" to delay,
                    ))
                    if (response?.modified == true) {
                        modifiedCallback(response)
                    } else {
                        staleCallback()
                    }
                }

                override fun onFailure(errCode: Int, t: Throwable) {
                    val reason = t.message ?: "errCode: $errCode"
                    reportExternalUaV2Event(2, hashMapOf("reason" to reason))
                    staleCallback()
                }
            }
        )
    }

    /**
     * Oversea page. It does nothing unless the generation is still current. The default generation
     * is -1 when the callback is not registered. The update flag needs both the cached isUpdate
     * and needShowUserAgreement.
     */
    private fun openPageUserAgreement(
        uid: String?,
        token: String?,
        needShowUserAgreement: Boolean,
        userAgreementCacheEntity: UserAgreementCacheEntity?,
        countryCode: String,
        callback: IUAModule.IUACallback,
        generation: Long = CallbackManager.generationFor(callback) ?: -1
    ) {
        if (m__m?.isRedirect(15) == true) {
            m__m?.invocationDispatch(
                15,
                this,
                uid,
                token,
                needShowUserAgreement,
                userAgreementCacheEntity,
                countryCode,
                callback,
                generation
            )
            return
        }

        if (!CallbackManager.hasCurrentCallback(generation)) {
            return
        }
        val updateProtocol = userAgreementCacheEntity?.isUpdate?.let {
            it && needShowUserAgreement
        } ?: false
        OverseaProtocolManager.showAgreement(uid, token, updateProtocol, countryCode, generation)
        callback.onShown()
    }

    /**
     * Used by the external flows and the non-oversea internal flow. The update flag is the cached
     * isUpdate alone, and onShown follows the hand-off to ProtocolManager.
     */
    private fun openPageUserAgreement(
            uid: String?,
            token: String?,
            userAgreementCacheEntity: UserAgreementCacheEntity?,
            callback: IUAModule.IUACallback,
            generation: Long = CallbackManager.generationFor(callback) ?: -1
    ) {
        if (m__m?.isRedirect(16) == true) {
            m__m?.invocationDispatch(16, this, uid, token, userAgreementCacheEntity, callback, generation)
            return
        }

        if (!CallbackManager.hasCurrentCallback(generation)) {
            return
        }
        val updateProtocol = userAgreementCacheEntity?.isUpdate ?: false
        ProtocolManager.showAgreement(uid, token, updateProtocol, generation)
        callback.onShown()
    }

    fun hide() {
        if (m__m?.isRedirect(17) == true) {
            m__m?.invocationDispatch(17, this, *ArrayHelper.EMPTY)
            return
        }

        // Sends the finish broadcast through the application context. Callbacks and cache are left
        // untouched.
        val intent = Intent()
        intent.action = UserAgreementActivity.FINISH_ACTION
        ComboApplication.getContext().sendBroadcast(intent)
    }

    fun setEnable(enable: Boolean) {
        if (m__m?.isRedirect(18) == true) {
            m__m?.invocationDispatch(18, this, enable)
            return
        }

        internalUaEnable = enable
    }

    fun onAccept(uid: String?) {
        if (m__m?.isRedirect(19) == true) {
            m__m?.invocationDispatch(19, this, uid)
            return
        }
        // Without a generation from the page, the accept applies to whatever generation is current
        // at this moment.
        onAccept(uid, CallbackManager.currentGeneration())
    }

    fun onAccept(uid: String?, generation: Long) {
        if (m__m?.isRedirect(20) == true) {
            m__m?.invocationDispatch(20, this, uid, generation)
            return
        }

        // A stale generation saves nothing. needShow -1 is stored before any callback is taken, so
        // the accept persists even when no callback remains to notify.
        if (!CallbackManager.hasCurrentCallback(generation)) {
            return
        }
        saveUserAgreementCache(uid, -1)
        if (KoreaPermissionsManager.consumePendingTrigger(uid)) {
            // The report payload is built before the permission screen opens. Callbacks are taken
            // and notified only after the screen completes, provided the generation is still
            // current.
            val extraProtocol = if (ConfigCenter.currentConfig().isOversea)
                JSONHelper.obj2JSONObject(lastUserAgreementProtocol) else null
            KoreaPermissionsManager.show {
                val callbacks = CallbackManager.takeCallbacksIfCurrent(generation)
                if (callbacks.isEmpty()) return@show
                callbacks.forEach { it.onAccept() }
                extraProtocol?.let { dataReporter?.invoke(true, it) }
            }
        } else {
            val callbacks = CallbackManager.takeCallbacksIfCurrent(generation)
            if (callbacks.isEmpty()) {
                return
            }
            val extraProtocol = if (ConfigCenter.currentConfig().isOversea)
                JSONHelper.obj2JSONObject(lastUserAgreementProtocol) else null
            callbacks.forEach { it.onAccept() }
            extraProtocol?.let { dataReporter?.invoke(true, it) }
        }
    }

    fun onRefuse(uid: String?) {
        if (m__m?.isRedirect(21) == true) {
            m__m?.invocationDispatch(21, this, uid)
            return
        }
        onRefuse(uid, CallbackManager.currentGeneration())
    }

    fun onRefuse(uid: String?, generation: Long) {
        if (m__m?.isRedirect(22) == true) {
            m__m?.invocationDispatch(22, this, uid, generation)
            return
        }

        // Unlike onAccept, callbacks are taken first. A stale generation, or one with no
        // callbacks, stores nothing and reports nothing. A refusal clears the Korean trigger
        // instead of showing the permission screen.
        val callbacks = CallbackManager.takeCallbacksIfCurrent(generation)
        if (callbacks.isEmpty()) {
            return
        }
        KoreaPermissionsManager.clearPendingTrigger(uid)
        if (ConfigCenter.currentConfig().isOversea) {
            dataReporter?.invoke(false, JSONHelper.obj2JSONObject(lastUserAgreementProtocol))
        }
        // needShow 1 makes the next request for the same uid, or the next external request, show
        // the page again.
        saveUserAgreementCache(uid, 1)
        callbacks.forEach { it.onRefuse() }
    }

    fun onActivityFinish(isAccepted: Boolean) {
        if (m__m?.isRedirect(23) == true) {
            m__m?.invocationDispatch(23, this, isAccepted)
            return
        }

        // Invokes the registered activity-finish callback with the result and then clears it.
        CallbackManager.activityFinishCallbackInvoke { it.invoke(isAccepted) }
        CallbackManager.clearActivityFinishCallback()
    }

    companion object {
        @JvmField
        var m__m: RuntimeDirector? = null
        fun getInstance(): UserAgreementHandler = HandlerHolder.getHolder()
        /**
         * Shared across calls. showWithToken writes it, and onAccept and onRefuse read it for
         * dataReporter on oversea configs.
         */
        var lastUserAgreementProtocol: UserAgreementEntity = UserAgreementEntity()

        /**
         * When null, no accept or refuse report is sent. Otherwise it receives true for accept and
         * false for refuse, with the protocol as JSON.
         */
        var dataReporter: ((Boolean, Any?) -> Unit)? = null

        /**
         * Both values are seconds; getExternalUaV2Delay multiplies by 1000.
         */
        const val DEFAULT_EXTERNAL_UA_TIMEOUT_SECOND = 2
        const val MAX_EXTERNAL_UA_TIMEOUT_SECOND = 5
        /**
         * Dispatches with a null target because it lives in the companion. A stale generation
         * means no callback at all. Otherwise both the callback and the activity-finish callback
         * are cleared before onSkip.
         */
        private fun showExternalUserAgreementV2ShouldSkip(generation: Long, callback: IUAModule.IUACallback, reason: String) {
            if (m__m?.isRedirect(25) == true) {
                m__m?.invocationDispatch(25, null, generation, callback, reason)
                return
            }

            if (!CallbackManager.hasCurrentCallback(generation)) {
                return
            }
            CallbackManager.clearCallback(callback)
            CallbackManager.clearActivityFinishCallback()
            callback.onSkip(reason)
        }
    }

    private object HandlerHolder {
        @JvmField
        var m__m: RuntimeDirector? = null

        /**
         * Created once when HandlerHolder is first accessed, so getInstance returns this same
         * handler unless redirected.
         */
        private val holder = UserAgreementHandler()
        fun getHolder(): UserAgreementHandler {
            if (m__m?.isRedirect(0) == true) {
                return m__m?.invocationDispatch(0, this, *ArrayHelper.EMPTY) as UserAgreementHandler
            } else {
                return holder
            }
        }
    }

    /**
     * A non-empty uid selects the per-uid internal entry, and a null or empty uid selects the
     * external one. Only needShow changes. major and minimum stay as cached, or at a new entity's
     * defaults when nothing was cached.
     */
    private fun saveUserAgreementCache(uid: String?, showStatus: Int) {
        if (m__m?.isRedirect(24) == true) {
            m__m?.invocationDispatch(24, this, uid, showStatus)
            return
        }

        val data =
            if (!uid.isNullOrEmpty()) getUaRepository().getInternalUserAgreementInfo(uid)
            else getUaRepository().getExternalUserAgreementInfo()
        val saveEntity = data ?: UserAgreementCacheEntity()
        saveEntity.needShow = showStatus
        if (!uid.isNullOrEmpty()) {
            getUaRepository().saveInternalUserAgreementInfo(uid, saveEntity)
        } else {
            getUaRepository().saveExternalUserAgreementInfo(saveEntity)
        }
    }
}
