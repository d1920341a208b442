/*
 * Pairs a tool name with its new status for Gson mapping.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class ToolStatusUpdate(
    @SerializedName("name")
    val name: String,
    @SerializedName("status")
    val status: ToolStatus
)
