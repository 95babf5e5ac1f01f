/*
 * Declares the single toMap contract that several memory data classes here implement.
 */
package com.landaren.astrolabe.memory_base.data

interface IMap {
    fun toMap(): Map<String, Any>
}
