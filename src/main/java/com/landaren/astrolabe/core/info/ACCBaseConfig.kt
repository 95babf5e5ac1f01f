package com.landaren.astrolabe.core.info

/** A plugin's access-control config; state 0 switches the plugin off. */
open class ACCBaseConfig {
    var state: Int = 1
}
