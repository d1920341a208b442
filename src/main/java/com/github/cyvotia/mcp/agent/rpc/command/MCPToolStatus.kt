package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Status of a tool - enabled or disabled.
 */
enum class MCPToolStatus {
    /**
     * Gson writes these as lowercase "enabled" or "disabled" through SerializedName.
     */
    @SerializedName("enabled")
    ENABLED,

    @SerializedName("disabled")
    DISABLED
}
