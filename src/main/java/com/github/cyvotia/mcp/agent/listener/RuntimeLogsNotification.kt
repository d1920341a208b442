/*
 * Gson-mapped runtime log entry from an MCP server, holding a numeric time, the message text, a
 * level and the server name.
 */
package com.github.cyvotia.mcp.agent.listener

import com.google.gson.annotations.SerializedName

data class RuntimeLogsNotification(
    @SerializedName("time")
    val time: Long,
    @SerializedName("message")
    val message: String,
    @SerializedName("level")
    val level: String,
    @SerializedName("server")
    val server: String
)
