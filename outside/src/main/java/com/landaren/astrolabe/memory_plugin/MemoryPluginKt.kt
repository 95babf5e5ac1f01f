/*
 * Extra tracking parameters: the same version string that getVERSION returns, plus the app's
 * compile type and build id from Params.App.
 */
@file:JvmName("MemoryPluginKt")

package com.landaren.astrolabe.memory_plugin

import com.landaren.astrolabe.core.common.Params

fun getAppendParams() = mapOf(
    "plugin_version" to "2.53.4",
    "compile_type" to Params.App.compileType,
    "build_id" to Params.App.buildId
)
