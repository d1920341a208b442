/*
 * Holds a tool result whose loosely typed value is read according to its type tag. Callers use the
 * accessor matching the tag and get null on any mismatch.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

data class ToolCallResultData(
    @SerializedName("type") val type: String,
    @SerializedName("value") val value: Any?
) {
    fun getTextValue(): String? {
        // Example: type "text" with value 42 yields null, not "42".
        return if (type == "text" && value is String) {
            value
        } else null
    }

    fun getDataValue(): ToolCallDataValue? {
        // A missing key gives a null field, not a null result.
        return if (type == "data" && value is Map<*, *>) {
            try {
                // Non-string values are converted with toString()
                val mimeType = value["mimeType"]?.let { it as? String ?: it.toString() }
                val data = value["data"]?.let { it as? String ?: it.toString() }
                return ToolCallDataValue(mimeType, data)
            } catch (_: Exception) {
                null
            }
        } else {
            null
        }
    }
}
