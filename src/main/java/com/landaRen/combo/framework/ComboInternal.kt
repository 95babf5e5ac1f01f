package com.landaren.combo.framework

/**
 * The SDK's own access to the modules of other areas. An accessor whose module the registry
 * lacks, or this build lacks, answers null.
 */
object ComboInternal
