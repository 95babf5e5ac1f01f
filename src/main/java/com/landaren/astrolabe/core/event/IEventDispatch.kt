package com.landaren.astrolabe.core.event

import com.landaren.astrolabe.core.plugin.IPlugin

/** Sends the plugins' events to the report server. */
interface IEventDispatch {
    /** An event with a dump (a crash, an ANR), sent at once and retried. */
    fun reportSpecial(plugin: IPlugin, event: BaseEvent)

    /** Any other event; a high-priority one is retried like a special one, others sent once. */
    fun reportCommon(plugin: IPlugin, event: BaseEvent, isHighPriority: Boolean)
}
