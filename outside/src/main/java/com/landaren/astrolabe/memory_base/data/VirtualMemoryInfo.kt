/*
 * Holds four Long readings, vmSize, vmPeak, vmRss and vmHwm, as private values with no public
 * getters.
 */
package com.landaren.astrolabe.memory_base.data

class VirtualMemoryInfo(
    private val vmSize: Long,
    private val vmPeak: Long,
    private val vmRss: Long,
    private val vmHwm: Long
) : IMap {
    override fun toMap(): Map<String, Any> {
        val result = mutableMapOf<String, Any>()
        return result
    }
}
