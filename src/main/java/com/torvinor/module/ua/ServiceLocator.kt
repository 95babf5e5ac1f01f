package com.torvinor.module.ua

import com.torvinor.module.ua.data.source.UARepository
import com.torvinor.openapi.ComboApplication

object ServiceLocator {
    private var uaRepository: UARepository? = null

    @Synchronized
    fun provideUaRepository(): UARepository =
        uaRepository ?: UARepository(ComboApplication.getContext()).also { uaRepository = it }
}
