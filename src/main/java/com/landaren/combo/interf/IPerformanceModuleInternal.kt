package com.landaren.combo.interf

/**
 * The performance module: times named actions. The registry has no such module, so
 * ComboInternal.performanceModule() answers null.
 */
interface IPerformanceModuleInternal {
    fun onActionStart(actionName: String, type: String)

    fun onActionEnd(actionName: String)
}
