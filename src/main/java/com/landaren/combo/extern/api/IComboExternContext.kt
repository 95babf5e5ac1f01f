package com.landaren.combo.extern.api

/**
 * What the framework tells extern modules about their host.
 */
interface IComboExternContext {
    fun isUnityEnv(): Boolean
}
