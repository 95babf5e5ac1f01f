package com.landaren.astrolabe.core.event

/** Where an event goes. */
interface IServiceInfo {
    fun getUrl(): String
}
