package com.landaren.astrolabe.core.plugin

import android.content.Context
import com.landaren.astrolabe.core.event.IEventDispatch

/** A part of Astrolabe that Astrolabe sets up, initialises and starts. */
interface IPlugin {
    val ID: Int
    val NAME: String
    val VERSION: String

    fun setUp(context: Context, dispatch: IEventDispatch)
    fun init()
    fun start()
    fun stop()
    fun destroy()
}
