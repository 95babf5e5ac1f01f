/*
 * Passes lifecycle calls and combo invoke requests to DiscordManager and keeps no state of its
 * own. Dispatcher matches the function name to one of the two invoke entry points. For each, it
 * builds a DefaultInvokeCallback tagged with the caller's index, the invoke name and "discord".
 * Unknown names get a -10 error reply, sent only when the index is non-negative. Synchronous calls
 * through invokeReturn are not routed to any method.
 */
package com.torvinor.module.discord

import android.app.Application
import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.base.IInvokeCallback
import com.landaren.combo.framework.DefaultInvokeCallback
import com.landaren.combo.interf.IDiscordModuleInternal
import com.landaren.combo.interf.IDiscordModuleInternal.InvokeName

/**
 * Discord 模块门面单例。<br>
 * 对外暴露 [IDiscordModuleInternal] 的方法，内部转发到 [DiscordManager]。<br>
 * 自身不持有业务状态。
 */
public object DiscordModule : IDiscordModuleInternal {

    /**
     * Hands the application to DiscordManager; this method does nothing else.
     */
    override fun init(context: Application) {
        DiscordManager.attachContext(context)
    }

    override fun setEnvironment(env: Int) {
        // 空实现，仅保留接口
    }

    override fun setLanguage(lang: String) {
        // 空实现，仅保留接口
    }

    override fun onEnterGame(roleId: String, serverId: String) {
        DiscordManager.onEnterGame(roleId, serverId)
    }

    override fun onLeaveGame() {
        DiscordManager.onLeaveGame()
    }

    /**
     * combo invoke 入口。由 [Dispatcher]（实现 [IComboDispatcher]）转发。<br>
     * [params] 为调用方传入的 JSON 字符串。
     */
    public fun updateRichPresence(params: String?, callback: IInvokeCallback) {
        DiscordManager.updateRichPresenceFromInvoke(params, callback)
    }

    /**
     * combo invoke 入口，清除 Rich Presence。
     */
    public fun clearRichPresence(callback: IInvokeCallback) {
        DiscordManager.clearRichPresenceFromInvoke(callback)
    }

    /**
     * 通过 combo 的 [IComboDispatcher] 注册。<br>
     * 支持 `update_rich_presence` 和 `clear_rich_presence`。
     */
    public object Dispatcher : IComboDispatcher {

        override fun invoke(functionName: String, params: String?, index: Int) {
            // A null params becomes an empty string, so updateRichPresence never gets null when
            // called through this dispatcher.
            val paramsStr = params ?: ""
            when (functionName) {
                InvokeName.UPDATE_RICH_PRESENCE -> updateRichPresence(
                    params = paramsStr,
                    callback = DefaultInvokeCallback(index, InvokeName.UPDATE_RICH_PRESENCE, "discord")
                )
                InvokeName.CLEAR_RICH_PRESENCE -> clearRichPresence(
                    callback = DefaultInvokeCallback(index, InvokeName.CLEAR_RICH_PRESENCE, "discord")
                )
                else -> {
                    // A negative index means no reply is sent, so an unknown name called with
                    // index -1 fails silently.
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
            // Every function name gets this -10 error JSON, naming the Dispatcher class.
            return "{\"ret\":\"-10\",\"msg\":\"no such method: $functionName found in ${this::class.java.name}\"}"
        }
    }
}
