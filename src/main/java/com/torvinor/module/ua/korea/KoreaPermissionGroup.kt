/*
 * Groups permission entries under an integer type; defaults are -1 and null.
 */
package com.torvinor.module.ua.korea

data class KoreaPermissionGroup(
    val type: Int = -1,
    val permissions: List<KoreaPermission>? = null
)
