/*
 * Declares a top-level log tag constant for this package.
 */
package com.landaren.astrolabe.memory_base.utils

const val TAG = "MemoryUtils"
