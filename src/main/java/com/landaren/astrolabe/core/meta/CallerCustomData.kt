package com.landaren.astrolabe.core.meta

import com.landaren.astrolabe.log.log
import org.json.JSONObject
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap

/**
 * Holds caller-supplied key/value pairs whose JSON form must stay within
 * MAX_ATTRIBUTE_VALUE_LENGTH characters.
 */
class CallerCustomData {
    private val attributes = ConcurrentHashMap<String, String>()

    fun setCustomKey(key: String?, value: String?): Boolean {
        // Any exception while checking or storing is reported as false, never thrown to the
        // caller.
        return runCatching {
            setCustomKeyInner(key, value)
        }.getOrElse {
            false
        }
    }

    fun getCustomKeys(): Map<String, String> {
        // Read-only view over the live map, not a copy; later writes show through it.
        return Collections.unmodifiableMap(attributes)
    }


    // Synchronized, so that the size check and the store of one call are not split by another.
    @Synchronized
    private fun setCustomKeyInner(key: String?, value: String?): Boolean {
        if (key.isNullOrEmpty()) {
            log.w(
                TAG,
                "CustomData key must not be null or empty"
            )
            return false
        }
        var result = false
        // The map's JSON length without an existing entry for this key, which the new value would
        // replace. Example: map {"a":"bc"} without "a" is {}, 2 chars.
        val otherAttributes = attributes.toMap() - key
        val nowMapLength = JSONObject(otherAttributes).toString().length
        // What the new entry adds, with its quotes, colon, comma and escapes.
        val appendMessageLength = JSONObject(otherAttributes + (key to (value ?: ""))).toString().length - nowMapLength

        // Continuing the example: new value "xyz" adds 9 ({"a":"xyz"} is 11 chars), so 11 is
        // checked against 6144. Counts are String characters.
        if (nowMapLength + appendMessageLength > MAX_ATTRIBUTE_VALUE_LENGTH) {
            log.w(
                TAG,
                "CustomData exceeded the length limit, key: $key, current map length: $nowMapLength byte, current message length: $appendMessageLength byte, limit: $MAX_ATTRIBUTE_VALUE_LENGTH byte"
            )
        } else {
            // ConcurrentHashMap rejects null values, so null is stored as "".
            attributes[key] = value ?: ""
            log.i(
                TAG,
                "current CustomData length = ${JSONObject(attributes.toMap()).toString().length}"
            )
            result = true
        }
        return result
    }

    companion object {
        private const val TAG = "CallerCustomData"
        private const val MAX_ATTRIBUTE_VALUE_LENGTH = 6144L
    }
}
