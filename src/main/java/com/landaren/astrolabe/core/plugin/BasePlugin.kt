/*
 * Abstract base for plugins typed by an ACCBaseConfig subclass. setUp stores the context and the
 * event dispatcher, and the two report methods forward events to that dispatcher with the plugin
 * itself as the source. Subclasses must supply the init config parser; the other hooks are no-ops
 * by default.
 */
package com.landaren.astrolabe.core.plugin

import android.content.Context
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.event.BaseEvent
import com.landaren.astrolabe.core.event.IEventDispatch
import com.landaren.astrolabe.core.info.ACCBaseConfig

abstract class BasePlugin<T : ACCBaseConfig> : IPlugin {
    protected var context: Context? = null
    private var dispatch: IEventDispatch? = null

    protected var accConfig: T? = null

    override fun setUp(context: Context, dispatch: IEventDispatch) {
        this.context = context
        this.dispatch = dispatch
    }

    /**
     * Returns an empty map while accConfig is null; otherwise it returns one entry, keyed by ID's
     * string form, that holds the name, id and version.
     */
    open fun getStartUpTraceInfo(): MutableMap<String, Any> {
        return mutableMapOf<String, Any>().apply {
            if (accConfig != null) {
                put(
                    ID.toString(), mapOf(
                        "PluginName" to NAME,
                        "PluginId" to ID.toString(),
                        "PluginVersion" to VERSION,
                    )
                )
            }
        }

    }

    open fun setCustomDataFromCore(key: String?, value: String?) {

    }

    open fun setKeyData(key: String?, value: String?) {

    }

    abstract fun parseInitACCConfigData(data: Any): T?

    open fun parseRefreshACCConfigData(data: Any, area: Astrolabe.AREA) {}

    /**
     * Both report methods silently drop the event until setUp has run, because dispatch is still
     * null.
     */
    fun onReportSpecial(event: BaseEvent) {
        dispatch?.reportSpecial(this, event)
    }

    fun onReportCommon(event: BaseEvent, isHighPriority: Boolean) {
        dispatch?.reportCommon(this, event, isHighPriority)
    }

    fun getPluginContext() = context
}
