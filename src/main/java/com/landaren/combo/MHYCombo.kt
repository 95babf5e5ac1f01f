/*
 * Every call goes through ModulesManager. init and the lifecycle methods walk the loaded modules
 * by the interface each implements. invoke and invokeReturn try the built-in dispatcher for a
 * module name first, then the extern one, then answer with error -10. init has to run before the
 * others, since it sets the config center's environment and initialises the modules the later
 * calls reach.
 */
package com.landaren.combo

import android.app.Application
import com.landaren.combo.bridge.ITransferBridge
import com.landaren.combo.bridge.TransferBridgeFactory
import com.landaren.combo.config.ConfigCenter
import com.landaren.combo.extern.api.IComboExternContext
import com.landaren.combo.extern.api.IComboExternInterface
import com.landaren.combo.framework.DefaultInvokeCallback
import com.landaren.combo.framework.ModulesManager
import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IChannelModule
import com.landaren.combo.interf.IComboModuleInterfaceRoot
import com.landaren.combo.interf.IDiscordModuleInternal
import com.landaren.combo.interf.IGameLifecycle
import com.torvinor.framework.utils.ComboLog
import com.torvinor.module.platform.data.SDKData
import com.torvinor.openapi.ComboApplication

/**
 * The entry that the game calls: start-up, its own lifecycle, and invoke / invokeReturn, which
 * reach the dispatcher that the registry names for a module.
 */
object MHYCombo {

    /**
     * Extern modules receive this context. isUnityEnv is true only when the UnityPlayer class can
     * be loaded in this process.
     */
    private val externContext = object : IComboExternContext {
        override fun isUnityEnv(): Boolean = try {
            Class.forName("com.unity3d.player.UnityPlayer")
            true
        } catch (e: ClassNotFoundException) {
            false
        }
    }

    @JvmStatic
    fun setTransferBridge(bridge: ITransferBridge) {
        TransferBridgeFactory.setITransferBridge(bridge)
    }

    /**
     * Sets the environment and language, starts the prod config fetch, builds every module of the
     * registry that this build has, then hands each the application, the environment (1,3
     * sandbox; 4,5 preview; 6,7 dev; else production) and the language.
     */
    @JvmStatic
    fun init(application: Application, env: Int, language: String) {
        ComboApplication.init(application)
        // The language and environment are set before any module is initialised, so every module
        // already sees them during its own init.
        SDKInfo.getCallerInfo().language = language
        ConfigCenter.setEnv(env, SDKInfo.gameBiz())
        ConfigCenter.loadProdConfig()
        for (module in modules()) {
            // Modules are set up one at a time: init first, then the environment, then the
            // language.
            module.init(application)
            module.setEnvironment(env)
            module.setLanguage(language)
        }
        for (key in ModulesManager.externModuleKeys()) {
            // An extern key whose module does not load (null) is skipped.
            ModulesManager.loadExternModule<IComboExternInterface>(key)?.init(application, externContext)
        }
    }

    @JvmStatic
    fun onGameInitStart() = lifecycle { it.onGameInitStart() }

    @JvmStatic
    fun onGameInitSuccess() = lifecycle { it.onGameInitSuccess() }

    @JvmStatic
    fun onGameEnter(userId: String, region: String) {
        // The game data is updated before modules hear onGameEnter, so it already holds the new
        // role id and region while they handle the event.
        SDKData.getInstance().gameData.let { it.roleId = userId; it.region = region }
        lifecycle { it.onGameEnter(userId, region) }
        // This call runs outside lifecycle(), so an exception it throws is not caught there.
        ModulesManager.loadModule<IDiscordModuleInternal>("discord")?.onEnterGame(userId, region)
    }

    @JvmStatic
    fun onGameExit() {
        lifecycle { it.onGameExit() }
        // Lifecycle modules hear of the exit before the module loaded by key hears of the leave.
        ModulesManager.loadModule<IDiscordModuleInternal>("discord")?.onLeaveGame()
    }

    @JvmStatic
    fun onGameReconnection() = lifecycle { it.onGameReconnection() }

    /** The login module, or null when this build lacks it. */
    @JvmStatic
    fun accountModule(): IChannelModule? = ModulesManager.loadModule("login")

    @JvmStatic
    fun invoke(moduleName: String, functionName: String, params: String?, index: Int) {
        // The built-in dispatcher takes precedence. An extern dispatcher with the same name is
        // tried only when there is no built-in one.
        ModulesManager.dispatcher(moduleName)?.let {
            it.invoke(functionName, params, index)
            return
        }
        ModulesManager.externDispatcher(moduleName)?.let {
            it.invoke(functionName, params, index)
            return
        }
        // With a negative index no callback is made. Otherwise DefaultInvokeCallback reports -10
        // for that index.
        if (index >= 0) {
            DefaultInvokeCallback(index, "", "").callback(
                -10,
                "no such method: $functionName found in combo."
            )
        }
    }

    @JvmStatic
    fun invokeReturn(moduleName: String, functionName: String, params: String?): String {
        ModulesManager.dispatcher(moduleName)?.let { return it.invokeReturn(functionName, params) }
        ModulesManager.externDispatcher(moduleName)?.let { return it.invokeReturn(functionName, params) }
        // The error reply is a JSON string in which ret is the string "-10", not a number.
        return "{\"ret\":\"-10\",\"msg\":\"no such method: $functionName found in $moduleName\"}"
    }

    /**
     * Only modules that implement IComboModuleInterfaceRoot receive init, the environment and the
     * language.
     */
    private fun modules(): List<IComboModuleInterfaceRoot> =
        ModulesManager.loadedModules().filterIsInstance<IComboModuleInterfaceRoot>()

    /**
     * Each module runs in its own try, so one module that throws is logged and the rest still get
     * the event. Only Exception is caught, so an Error still propagates.
     */
    private fun lifecycle(event: (IGameLifecycle) -> Unit) {
        for (module in ModulesManager.loadedModules().filterIsInstance<IGameLifecycle>()) {
            try {
                event(module)
            } catch (e: Exception) {
                ComboLog.w("game lifecycle event failed in ${module.javaClass.name}", e)
            }
        }
    }
}
