package com.landaren.combo.interf

import android.app.Application

/**
 * What every module gets from the framework when the SDK starts.
 */
interface IComboModuleInterfaceRoot {
    fun init(context: Application)

    fun setEnvironment(env: Int)

    fun setLanguage(lang: String)
}
