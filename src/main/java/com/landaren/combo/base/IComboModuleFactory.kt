package com.landaren.combo.base

/**
 * The module registry: each map takes a module key to the fully qualified name of its class.
 * The framework finds the implementation, com.landaren.combo.ComboModuleFactoryImpl, by name.
 */
interface IComboModuleFactory {
    fun loadComboModules(): HashMap<String, String>

    fun loadDispatchers(): HashMap<String, String>

    fun loadExternModules(): HashMap<String, String>

    fun loadExternDispatchers(): HashMap<String, String>
}
