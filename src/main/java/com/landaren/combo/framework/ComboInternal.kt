package com.landaren.combo.framework

import com.landaren.combo.info.SDKInfo
import com.landaren.combo.interf.IAttributionModuleInternal
import com.landaren.combo.interf.IChannelModule
import com.landaren.combo.interf.IOaidModuleInternal
import com.landaren.combo.interf.IPerformanceModuleInternal
import com.landaren.combo.interf.IWaterMarkModuleInternal

/**
 * The SDK's own access to the modules of other areas. An accessor whose module the registry
 * lacks, or this build lacks, answers null.
 */
object ComboInternal {

    fun accountChannelInternal(): IChannelModule? = ModulesManager.loadModule("login")

    fun attributionInternal(): IAttributionModuleInternal? = ModulesManager.loadModule("attribution")

    /** The ad report module; its callers only ask whether there is one. */
    fun adReportInternal(): Any? = ModulesManager.loadModule("ad")

    /** The registry has no OAID module. */
    fun oaidInternal(): IOaidModuleInternal? = null

    /** The registry has no performance module. */
    fun performanceModule(): IPerformanceModuleInternal? = null

    /** The registry names no watermark module. */
    fun waterMarkModuleInternal(): IWaterMarkModuleInternal? = null

    /** The SDK's own info, as its screens read it. */
    fun info(): SDKInfo = SDKInfo
}
