package com.github.cyvotia.util

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * Utility class providing common JSON operations.
 */
object JsonUtils {

    /**
     * A single Gson instance is shared across calls. Gson is thread-safe.
     */
    private val gson = Gson()

    /**
     * Converts an object to its JSON string representation.
     * If a [JsonSyntaxException] is thrown, returns an empty string.
     */
    fun toJson(obj: Any?): String {
        // Only JsonSyntaxException is swallowed, and any other exception reaches the caller.
        return try {
            this.gson.toJson(obj)
        } catch (e: JsonSyntaxException) {
            ""
        }
    }
}
