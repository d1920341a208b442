/*
 * Carries per-server enable or disable settings for individual tools as a JSON-RPC command. The
 * request can be narrowed by chat mode kind, custom chat mode id and workspace folders, all of
 * which default to null. The reply is decoded as the list of servers with their tools.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.rpc.command.WorkspaceFolder
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.github.cyvotia.mcp.McpServerWithTools
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

import java.lang.reflect.Type

/**
 * Command to update the status of MCP tools (enable/disable) in the specified context.
 */
data class MCPUpdateToolsStatusCommand(
    @SerializedName("servers")
    val servers: List<MCPServerToolsStatusUpdate>,

    @SerializedName("chatModeKind")
    val chatModeKind: String? = null,

    @SerializedName("customChatModeId")
    val customChatModeId: String? = null,

    @SerializedName("workspaceFolders")
    val workspaceFolders: List<WorkspaceFolder>? = null
) : JsonRpcCommand<List<McpServerWithTools>> {
    override fun getCommandName(): String = COMMAND_NAME

    /**
     * The anonymous TypeToken keeps the List element type that erasure would otherwise drop, so
     * Gson decodes each entry as McpServerWithTools.
     */
    override fun getResponseType(): Type = object : TypeToken<List<McpServerWithTools>>() {}.type

    companion object {
        const val COMMAND_NAME = "mcp/updateToolsStatus"
    }
}
