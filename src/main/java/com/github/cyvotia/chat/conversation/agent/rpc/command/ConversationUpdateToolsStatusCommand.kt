/*
 * Describes a JSON-RPC request that sends status updates for a list of tools, optionally scoped by
 * chat mode kind, custom chat mode id and workspace folders, and declares an array of
 * LanguageModelTool as its reply.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class ConversationUpdateToolsStatusCommand(
    @SerializedName("tools")
    val tools: List<ToolStatusUpdate>,

    @SerializedName("chatModeKind")
    val chatModeKind: String? = null,

    @SerializedName("customChatModeId")
    val customChatModeId: String? = null,

    @SerializedName("workspaceFolders")
    val workspaceFolders: List<WorkspaceFolder>? = null
) : JsonRpcCommand<Array<LanguageModelTool>> {
    companion object {
        const val COMMAND_NAME = "conversation/updateToolsStatus"
    }

    override fun getCommandName(): String = COMMAND_NAME

    /**
     * The array class keeps the element type at runtime, which the erased generic parameter
     * cannot.
     */
    override fun getResponseType() = Array<LanguageModelTool>::class.java
}
