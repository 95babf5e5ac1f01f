package com.landaren.combo.framework

import com.landaren.combo.base.IComboDispatcher
import com.landaren.combo.base.IComboModuleFactory
import com.landaren.combo.extern.api.IComboExternDispatcher
import com.torvinor.framework.utils.ComboLog

/**
 * Builds the modules and dispatchers that the registry names, each once: a Kotlin object
 * through its INSTANCE field, any other class through its no-arg constructor. A class that this
 * build lacks is logged and skipped.
 */
object ModulesManager {

    private const val FACTORY = "com.landaren.combo.ComboModuleFactoryImpl"

    private val factory: IComboModuleFactory by lazy {
        Class.forName(FACTORY).getDeclaredConstructor().newInstance() as IComboModuleFactory
    }

    private val modules by lazy { factory.loadComboModules() }
    private val dispatchers by lazy { factory.loadDispatchers() }
    private val externModules by lazy { factory.loadExternModules() }
    private val externDispatchers by lazy { factory.loadExternDispatchers() }

    private val built = HashMap<String, Any?>()

    fun externModuleKeys(): Set<String> = externModules.keys

    @Suppress("UNCHECKED_CAST")
    fun <T> loadModule(key: String): T? = build(modules[key]) as? T

    @Suppress("UNCHECKED_CAST")
    fun <T> loadExternModule(key: String): T? = build(externModules[key]) as? T

    fun dispatcher(key: String): IComboDispatcher? = build(dispatchers[key]) as? IComboDispatcher

    fun externDispatcher(key: String): IComboExternDispatcher? =
        build(externDispatchers[key]) as? IComboExternDispatcher

    /** Every module of the registry that this build has, in no set order. */
    fun loadedModules(): List<Any> = modules.keys.mapNotNull { loadModule<Any>(it) }

    @Synchronized
    private fun build(className: String?): Any? {
        className ?: return null
        if (built.containsKey(className)) {
            return built[className]
        }
        val instance = try {
            val cls = Class.forName(className)
            try {
                cls.getDeclaredField("INSTANCE").get(null)
            } catch (e: NoSuchFieldException) {
                cls.getDeclaredConstructor().newInstance()
            }
        } catch (e: ClassNotFoundException) {
            ComboLog.w("module class $className is not in this build, skipped")
            null
        } catch (e: Exception) {
            ComboLog.w("module class $className could not be built", e)
            null
        }
        built[className] = instance
        return instance
    }
}
