package com.landaren.combo.framework

import com.landaren.combo.interf.IChannelModule
import com.landaren.combo.interf.IWaterMarkModuleInternal

/**
 * The SDK's own access to the modules of other areas. An accessor whose module the registry
 * lacks, or this build lacks, answers null.
 */
object ComboInternal {

    fun accountChannelInternal(): IChannelModule? = ModulesManager.loadModule("login")

    /** The registry names no watermark module. */
    fun waterMarkModuleInternal(): IWaterMarkModuleInternal? = null
}
