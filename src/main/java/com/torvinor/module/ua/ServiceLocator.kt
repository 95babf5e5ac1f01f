/*
 * Builds a new UARepository on the application context at each call.
 */
package com.torvinor.module.ua

import com.torvinor.module.ua.data.source.UARepository
import com.torvinor.openapi.ComboApplication

object ServiceLocator {
    fun provideUaRepository(): UARepository = UARepository(ComboApplication.getContext())
}
