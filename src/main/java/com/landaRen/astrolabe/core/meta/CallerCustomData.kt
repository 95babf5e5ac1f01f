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


    private fun setCustomKeyInner(key: String?, value: String?): Boolean {
        if (key.isNullOrEmpty()) {
            log.w(
                TAG,
                "CustomData key must not be null or empty"
            )
            return false
        }
        var result = false
        val appendValueLength =
            if (value.isNullOrEmpty()) {
                0
            } else {
                value.length
            }
        // Length of an existing entry for this key, which the new value would replace
        val originValueLength =
            if (attributes[key] != null) {
                key.length + attributes[key].orEmpty().length
            } else {
                0
            }
        // Example: map {"a":"bc"} serializes to 10 chars; replacing "a" subtracts 3 (key plus old
        // value), giving 7.
        val nowMapLength = JSONObject(attributes.toMap()).toString().length - originValueLength
        val encodedKeyLength = key.length
        val appendMessageLength = appendValueLength + encodedKeyLength

        // Continuing the example: new value "xyz" adds 4, so 11 is checked against 6144. Counts
        // are String characters.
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
