/*
 * One shared zero-length Array<Any?>.
 */
package com.landaren.hotfix.runtime.helper

object ArrayHelper {
    @JvmField
    val EMPTY: Array<Any?> = arrayOf()
}
