/*
 * Filters raw permission groups and turns permission lists into JSON text for list views.
 * parseGroups keeps only groups with a known type and at least one permission. The two text
 * builders each produce an object with an items array, where every entry carries a nested JSON
 * string under item_data. Each function first checks the redirect hook.
 */
package com.torvinor.module.ua.korea

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.landaren.hotfix.runtime.patch.RuntimeDirector

object KoreaPermissionsEntityHelper {
    // Hotfix redirect hook, set by the patch runtime
    @JvmField
    var m__m: RuntimeDirector? = null

    /**
     * Type values compared with each group's type; parseGroups drops any group with another value.
     */
    const val TYPE_OPTIONAL = 0
    const val TYPE_REQUIRED = 1

    @Suppress("UNCHECKED_CAST")
    fun parseGroups(data: List<KoreaPermissionGroup>?): List<KoreaPermissionGroup>? {
        m__m?.let {
            if (it.isRedirect(0)) {
                return it.invocationDispatch(0, this, data) as List<KoreaPermissionGroup>?
            }
        }

        // Returns null rather than an empty list, both for no input and when no group survives the
        // filter. For example, type 1 with [A], type 2 with [B] and type 0 with an empty list
        // leave only the first group.
        if (data.isNullOrEmpty()) return null
        val result = data.filter {
            (it.type == TYPE_REQUIRED || it.type == TYPE_OPTIONAL) && !it.permissions.isNullOrEmpty()
        }
        return result.takeIf { it.isNotEmpty() }
    }

    fun toPuiGroupListText(
        required: List<KoreaPermission>,
        optional: List<KoreaPermission>,
        requiredTitle: String,
        optionalTitle: String
    ): String {
        m__m?.let {
            if (it.isRedirect(1)) {
                return it.invocationDispatch(1, this, required, optional, requiredTitle, optionalTitle) as String
            }
        }

        val root = JsonObject()
        val items = JsonArray()
        // Required comes first, then optional; an empty list produces no item, so two empty lists
        // give an object whose items array is empty.
        listOf(requiredTitle to required, optionalTitle to optional).forEach { (groupTitle, list) ->
            if (list.isNotEmpty()) {
                val permissions = JsonArray()
                list.forEach { permission ->
                    permissions.add(JsonObject().apply {
                        addProperty("title", permission.title ?: "")
                        addProperty("desc", permission.desc ?: "")
                        addProperty("icon", permission.icon?.takeIf { it.startsWith("https://", true) } ?: "")
                    })
                }
                val groupData = JsonObject().apply {
                    addProperty("title", groupTitle)
                    add("permissions", permissions)
                }
                items.add(JsonObject().apply {
                    // The group is stored as a serialised string, not as a nested object, so
                    // readers must parse item_data a second time.
                    addProperty("item_data", groupData.toString())
                })
            }
        }
        root.add("items", items)
        return root.toString()
    }

    /**
     * Unlike toPuiGroupListText, icons here are not limited to https and may fall back to a local
     * path.
     */
    fun toPuiListText(permissions: List<KoreaPermission>, type: Int): String {
        m__m?.let {
            if (it.isRedirect(2)) {
                return it.invocationDispatch(2, this, permissions, type) as String
            }
        }

        val root = JsonObject()
        val items = JsonArray()
        permissions.forEach { permission ->
            val item = JsonObject().apply {
                addProperty("title", permission.title ?: "")
                addProperty("desc", permission.desc ?: "")
                // A blank remote icon falls back to the local icon path
                addProperty("icon", permission.icon?.takeIf { it.isNotBlank() } ?: permission.iconPath() ?: "")
                // Every item repeats the single type passed in by the caller.
                addProperty("type", type)
            }
            items.add(JsonObject().apply {
                addProperty("item_data", item.toString())
            })
        }
        root.add("items", items)
        return root.toString()
    }

}
