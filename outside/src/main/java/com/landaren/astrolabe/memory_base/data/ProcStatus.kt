/*
 * Pairs a thread count with an optional virtual-memory report that defaults to null.
 */
package com.landaren.astrolabe.memory_base.data

class ProcStatus(
    val threads: Int,
    val virtualMemoryInfo: VirtualMemoryInfo? = null
)
