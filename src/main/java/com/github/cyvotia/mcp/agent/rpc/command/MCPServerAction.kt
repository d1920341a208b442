/*
 * Actions that can be requested on an MCP server, serialized by Gson under their annotated names.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

enum class MCPServerAction {
    @SerializedName("start")
    START,

    @SerializedName("stop")
    STOP,

    @SerializedName("restart")
    RESTART,

    @SerializedName("logout")
    LOGOUT,

    @SerializedName("clearOAuth")
    CLEAR_OAUTH
}
