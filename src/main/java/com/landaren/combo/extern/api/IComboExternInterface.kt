package com.landaren.combo.extern.api

import android.app.Application

/**
 * An extern module. The framework builds it once and hands it the application and the extern
 * context when the SDK starts.
 */
interface IComboExternInterface {
    fun init(application: Application, context: IComboExternContext) {}
}
