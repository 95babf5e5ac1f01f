/*
 * Holds per-feature APM monitoring switches plus nested logback and crash settings as one mutable
 * data class.
 */
package com.landaren.combo.module.apm.params

/**
 * Feature switches default to false and block_arm64_fp_enable to true; the four parameters without
 * defaults must be passed explicitly, though null is accepted.
 */
data class APMPluginConfig(
    var crash:Boolean?=false,
    var gamelog:Boolean?=false,
    var anr:Boolean?=false,
    var block:Boolean?=false,
    var block_arm64_fp_enable:Boolean=true,
    var monitor_type:String?,
    var oom:Boolean?=false,
    var oom_loop_interval:Long?,
    var logback:Boolean?=false,
    var logback_config: LogbackPluginConfig?,
    var replay:Boolean?=false,
    var crash_config: CrashConfig?,
    var memory:Boolean?=false
)
