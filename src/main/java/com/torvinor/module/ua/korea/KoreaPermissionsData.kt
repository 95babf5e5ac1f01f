/*
 * Wraps a nullable list of permission groups with the members a data class would generate: the
 * data getter, component1 for destructuring, copy, and value-based equals, hashCode and toString.
 * Each member first asks the redirect hook whether to hand the call to the patch runtime, and
 * otherwise works on the stored list.
 */
package com.torvinor.module.ua.korea

import com.landaren.hotfix.runtime.helper.ArrayHelper
import com.landaren.hotfix.runtime.patch.RuntimeDirector

class KoreaPermissionsData(
    data: List<KoreaPermissionGroup>? = null
) {
    companion object {
        // Hotfix redirect hook, set by the patch runtime
        @JvmField
        var m__m: RuntimeDirector? = null
    }

    @Suppress("UNCHECKED_CAST")
    val data: List<KoreaPermissionGroup>? = data
        get() {
            m__m?.let {
                if (it.isRedirect(0)) {
                    return it.invocationDispatch(0, this, *ArrayHelper.EMPTY) as List<KoreaPermissionGroup>?
                }
            }
            return field
        }

    @Suppress("UNCHECKED_CAST")
    operator fun component1(): List<KoreaPermissionGroup>? {
        m__m?.let {
            if (it.isRedirect(1)) {
                return it.invocationDispatch(1, this, *ArrayHelper.EMPTY) as List<KoreaPermissionGroup>?
            }
        }
        return data
    }

    /**
     * The default keeps the current list, and the new instance holds the same list reference
     * rather than a copy.
     */
    fun copy(data: List<KoreaPermissionGroup>? = this.data): KoreaPermissionsData {
        m__m?.let {
            if (it.isRedirect(2)) {
                return it.invocationDispatch(2, this, data) as KoreaPermissionsData
            }
        }
        return KoreaPermissionsData(data)
    }

    override fun equals(other: Any?): Boolean {
        m__m?.let {
            if (it.isRedirect(5)) {
                return it.invocationDispatch(5, this, other) as Boolean
            }
        }
        if (this === other) {
            return true
        }
        if (other !is KoreaPermissionsData) {
            return false
        }
        // Two instances are equal when their lists are equal element by element; two null lists
        // also count as equal.
        return data == other.data
    }

    override fun hashCode(): Int {
        m__m?.let {
            if (it.isRedirect(4)) {
                return it.invocationDispatch(4, this, *ArrayHelper.EMPTY) as Int
            }
        }
        // A null list hashes to 0, which is consistent with equals treating two nulls as equal.
        return data?.hashCode() ?: 0
    }

    override fun toString(): String {
        m__m?.let {
            if (it.isRedirect(3)) {
                return it.invocationDispatch(3, this, *ArrayHelper.EMPTY) as String
            }
        }
        return "KoreaPermissionsData(data=$data)"
    }
}
