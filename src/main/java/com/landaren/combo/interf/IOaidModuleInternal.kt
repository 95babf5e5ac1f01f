package com.landaren.combo.interf

/**
 * The OAID module: how long reading the device's OAID may take, in milliseconds. The registry
 * has no such module, so ComboInternal.oaidInternal() answers null.
 */
interface IOaidModuleInternal {
    val oaidExpireTime: Long
}
