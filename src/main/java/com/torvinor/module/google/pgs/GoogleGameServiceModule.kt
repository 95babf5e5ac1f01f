/*
 * Bridges a dispatcher that is called by function name to Google Play Games Services achievements
 * and sign-in. Dispatcher parses the JSON params and routes each known name to a module method.
 * Every achievement or login method first checks googleGameSDKInited, which only onGameInitSuccess
 * sets, and only after init has stored the Application. Each method then checks sign-in on the
 * current activity through checkAuthentication, which runs its success or failure lambda when the
 * Play Games task completes. Results come back through an IInvokeCallback or a Boolean lambda,
 * usually after the method has already returned.
 */
package com.torvinor.module.google.pgs

import android.app.Application
import com.torvinor.framework.utils.ComboLog
import com.torvinor.openapi.ComboApplication
import com.torvinor.support.constants.ComboConfigKeys
import com.google.android.gms.games.PlayGames
import com.google.android.gms.games.PlayGamesSdk
import com.google.android.gms.games.achievement.Achievement
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.framework.DefaultInvokeCallback
import com.landaren.combo.interf.IGoogleGameServiceInternal
import org.json.JSONObject

/**
 * 负责 Google Play 游戏服务(pgs)的接入
 * instance = GoogleGameServiceModule
 * intermediate = IGoogleGameServiceInternal
 */
object GoogleGameServiceModule : IGoogleGameServiceInternal {

    /**
     * Because this is lateinit, reading it before init throws, so init must run before
     * onGameInitSuccess.
     */
    lateinit var context: Application

    /**
     * While this is false, every achievement and login call returns early, and only Play Games
     * calls made after PlayGamesSdk.initialize can run.
     */
    private var googleGameSDKInited = false

    /**
     * 通过成就id解锁成就
     */
    fun unlockAchievements(achievementsID: String) {
        // 先检查pgs sdk有没有初始化
        if (!googleGameSDKInited) {
            return
        }
        // This is fire-and-forget and reports no result. With no current activity nothing happens,
        // and an unauthenticated player only produces a log line.
        checkAuthentication({
            ComboApplication.getCurrentActivity()?.let {
                PlayGames.getAchievementsClient(it)?.unlock(achievementsID)
            }
        }, {
            ComboLog.d("unlock_achievement no login")
        })
    }

    /**
     * 通过成就id增长成就
     */
    fun incrementAchievements(achievementsID: String, achievementsProgress: Int) {
        // 先检查pgs sdk有没有初始化
        if (!googleGameSDKInited) {
            return
        }
        checkAuthentication({
            ComboApplication.getCurrentActivity()?.let {
                // The progress is passed through as the number of steps to add, not an absolute
                // value. A missing JSON key arrives here as 0.
                PlayGames.getAchievementsClient(it)?.increment(achievementsID, achievementsProgress)
            }
        }, {
            ComboLog.d("increment_achievement no login")
        })
    }

    /**
     * 查询Google Play游戏服务中成就
     */
    fun loadAchievements(callback: IInvokeCallback) {
        // 先检查pgs sdk有没有初始化
        if (!googleGameSDKInited) {
            callback.callbackErrMsg(-1, "google game sdk not init", "google game sdk not init")
            return
        }
        checkAuthentication({
            ComboApplication.getCurrentActivity()?.let {
                // Passing true forces a reload instead of using cached data. The listener runs
                // later, so the callback always fires after this method returns.
                val task = PlayGames.getAchievementsClient(it).load(true)
                task.addOnCompleteListener { result ->
                    if (result.isSuccessful) {
                        // The buffer is released in finally even if reading an entry throws. In
                        // that case the success callback still receives the entries collected
                        // before the failure.
                        val buffer = result.result.get()
                        val list = mutableListOf<MutableMap<String, Any?>>()
                        try {
                            buffer?.forEach { achievement ->
                                list.add(
                                    mutableMapOf(
                                        "achievement_id" to achievement.achievementId,
                                        "achievement_type" to achievement.type,
                                        "achievement_state" to achievement.state,
                                        "achievement_progress" to if (achievement.type == Achievement.TYPE_INCREMENTAL) achievement.currentSteps else -1,
                                        "achievement_name" to achievement.name,
                                        "achievement_total_progress" to if (achievement.type == Achievement.TYPE_INCREMENTAL) achievement.totalSteps else -1
                                    )
                                )
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        } finally {
                            buffer?.release()
                        }
                        callback.callbackSuccess("success", list)
                    } else {
                        callback.callbackErrMsg(
                            -2,
                            "pgs throw err: ${result.exception?.message}",
                            "pgs throw err: ${result.exception?.message}"
                        )
                    }
                }
            } ?: run {
                // The check for a missing activity runs only after authentication succeeded, and
                // the activity is read again here, so it can have gone away in between.
                callback.callbackErrMsg(-1, "game activity is null", "game activity is null")
            }
        }, {
            callback.callbackErrMsg(-1, "google game sdk not login", "google game sdk not login")
        })
    }

    /**
     * 用于测试
     */
    fun testCheckShowGoogleGameServiceLoginEntry(callback: IInvokeCallback) {
        // The Boolean is always delivered as a success, with a message such as "result:true" or
        // "result:false", so the caller must read the text.
        checkShowGoogleGameServiceLoginEntry {
            callback.callbackSuccess("result:$it")
        }
    }

    /**
     * The callback gets true only when the SDK is initialized and the player is not authenticated.
     * A failed status task or a missing activity also counts as not authenticated.
     */
    override fun checkShowGoogleGameServiceLoginEntry(callback: (Boolean) -> Unit) {
        // 先检查pgs sdk有没有初始化
        if (!googleGameSDKInited) {
            callback.invoke(false) // 如果没有开启这个配置，则返回为FALASE
            return
        }
        checkAuthentication({
            callback.invoke(false)
        }, {
            callback.invoke(true)
        })
    }

    /**
     * 用于测试
     */
    fun testLoginGoogleGameService(callback: IInvokeCallback) {
        loginGoogleGameService {
            callback.callbackSuccess("result:$it")
        }
    }

    /**
     * 游戏入口手动触发调用pgs的登录, 校验对应成就服务状态
     */
    override fun loginGoogleGameService(callback: (Boolean) -> Unit) {
        // 先检查pgs sdk有没有初始化
        if (!googleGameSDKInited) {
            callback.invoke(false) // 如果没有开启这个配置，则返回为FALASE
            return
        }
        // An already authenticated player is answered true without a sign-in prompt. Otherwise an
        // explicit signIn runs on the current activity, and its outcome decides the result.
        checkAuthentication({
            callback.invoke(true)
        }, {
            ComboApplication.getCurrentActivity()?.let {
                val gamesSignInClient = PlayGames.getGamesSignInClient(it)
                val task = gamesSignInClient.signIn()
                task.addOnCompleteListener { signInTask ->
                    if (signInTask.isSuccessful && signInTask.result?.isAuthenticated == true) {
                        // 校验成功，成就服务可用
                        callback.invoke(true)
                    } else {
                        // 校验失败，成就服务不可用
                        callback.invoke(false)
                    }
                }
            } ?: run {
                callback.invoke(false)
            }

        })
    }

    override fun init(context: Application) {
        this.context = context
    }

    /**
     * Among the lifecycle hooks, only init and onGameInitSuccess change state. This hook and the
     * others below only log.
     */
    override fun setEnvironment(env: Int) {
        ComboLog.d("setEnvironment:$env")
    }

    override fun setLanguage(lang: String) {
        ComboLog.d("setLanguage:$lang")
    }

    override fun onGameInitStart() {
        ComboLog.d("onGameInitStart")
    }

    override fun onGameInitSuccess() {
        // If the switch is off, the flag stays false, so a later call checks the config again.
        // Once the SDK is initialized, repeated calls are skipped.
        if (!googleGameSDKInited && isBoxEnabled()) {
            PlayGamesSdk.initialize(context)
            googleGameSDKInited = true
        }
    }

    override fun onGameEnter(userId: String, region: String) {
        ComboLog.d("onGameEnter:$userId | $region")
    }

    override fun onGameExit() {
        ComboLog.d("onGameExit")
    }

    override fun onGameReconnection() {
        ComboLog.d("onGameReconnection")
    }

    private fun isBoxEnabled(): Boolean {
        // A missing key counts as enabled. The value is compared as text, so Boolean true and the
        // string "true" both enable the service, while any other value, such as "false" or 1,
        // disables it.
        return (ConfigCenter.prodConfig().config[ComboConfigKeys.BOX_GOOGLE_GAME_SERVICE_SWITCH] ?: true).toString() == "true"
    }

    private fun checkAuthentication(onSuccess: () -> Unit, onFailure: () -> Unit) {
        ComboApplication.getCurrentActivity()?.let {
            // A failed task and an unauthenticated result both go to onFailure, so callers cannot
            // tell an error from a signed-out player.
            PlayGames.getGamesSignInClient(it).isAuthenticated.addOnCompleteListener { task ->
                if (task.isSuccessful && task.result?.isAuthenticated == true) {
                    onSuccess.invoke()
                } else {
                    // 处理未登录状态
                    onFailure.invoke()
                }
            }
        } ?: run {
            // 如果 currentActivity 为空
            onFailure.invoke()
        }
    }

    object Dispatcher : IComboDispatcher {
        override fun invoke(functionName: String, params: String?, index: Int) {
            // Null or malformed params become an empty object. Missing keys then read as "" from
            // optString and 0 from optInt, so the calls go ahead with those values.
            val jsonObject = try {
                JSONObject(params ?: "")
            } catch (e: Exception) {
                JSONObject()
            }
            // Only the query names get a DefaultInvokeCallback built from index. Unlock and
            // increment never reply to the caller.
            when (functionName) {
                "unlock_achievement" -> GoogleGameServiceModule.unlockAchievements(
                    jsonObject.optString("achievement_id")
                )
                "increment_achievement" -> GoogleGameServiceModule.incrementAchievements(
                    jsonObject.optString("achievement_id"),
                    jsonObject.optInt("achievement_progress")
                )
                "get_achievements" -> GoogleGameServiceModule.loadAchievements(
                    DefaultInvokeCallback(index, functionName, "pgs")
                )
                "google_game_show_login_entry" -> GoogleGameServiceModule.testCheckShowGoogleGameServiceLoginEntry(
                    DefaultInvokeCallback(index, functionName, "pgs")
                )
                "google_game_login" -> GoogleGameServiceModule.testLoginGoogleGameService(
                    DefaultInvokeCallback(index, functionName, "pgs")
                )
                else -> {
                    // A non-negative index gets error code -10. A negative index means an unknown
                    // name is dropped silently.
                    if (index >= 0) {
                        DefaultInvokeCallback(index, "", "").callback(
                            -10,
                            "no such method: $functionName found in combo."
                        )
                    }
                }
            }
        }

        override fun invokeReturn(functionName: String, params: String?): String {
            // No name is handled synchronously, so every call here returns the -10 error JSON with
            // the dispatcher's class name.
            return "{\"ret\":\"-10\",\"msg\":\"no such method: $functionName found in ${this.javaClass.name}\"}"
        }
    }
}
