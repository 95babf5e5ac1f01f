package com.landaren.combo.tracer

import com.torvinor.framework.utils.ComboLog
import org.json.JSONObject

/**
 * The SDK's user-behaviour tracking: each event goes to the log as one "track {json}" line with
 * the player it concerns.
 */
object ComboTracker {

    /** A tracked event: its name and its own fields. */
    interface Event {
        val name: String

        fun fields(): Map<String, Any>
    }

    fun logUserBehavior(event: Event, roleId: String, accountType: String, accountId: String, ext: HashMap<String, Any>) {
        val line = JSONObject()
            .put("event", event.name)
            .put("role_id", roleId)
            .put("account_type", accountType)
            .put("account_id", accountId)
        event.fields().forEach { (key, value) -> line.put(key, value) }
        line.put("ext", JSONObject(ext))
        ComboLog.i("track $line")
    }
}
