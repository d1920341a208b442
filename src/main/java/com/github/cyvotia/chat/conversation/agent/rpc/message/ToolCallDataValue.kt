/*
 * Gson-bound pair of optional mimeType and data strings, both nullable.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

data class ToolCallDataValue(
    @SerializedName("mimeType") val mimeType: String?,
    @SerializedName("data") val data: String?
)
