/*
 * Builds the JSON-RPC request that asks the agent to start a conversation. It carries the opening
 * turns plus optional editor, workspace and model context, and Gson writes each property under its
 * @SerializedName key. Apart from turns, every property has a default, either null, an empty list,
 * false, "panel" or a new Capabilities, so a caller can pass just the turns. Kotlin evaluates
 * workDoneToken() each time an instance is built without one. The command name and response class
 * tell the RPC layer which method to invoke and how to parse the reply into
 * ConversationCreateCommandResponse.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.Selection
import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.VisibleRange
import com.github.cyvotia.chat.conversation.agent.rpc.Capabilities
import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.Turn
import com.github.cyvotia.chat.conversation.agent.rpc.workDoneToken
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Command to create a new conversation.
 */
data class ConversationCreateCommand(
    @SerializedName("turns")
    val turns: List<Turn>,

    @SerializedName("workDoneToken")
    val workDoneToken: String = workDoneToken(),

    @SerializedName("capabilities")
    val capabilities: Capabilities = Capabilities(),

    @SerializedName("references")
    val references: List<Reference> = emptyList(),

    @SerializedName("doc")
    val doc: Document? = null,

    /**
     * Selection in the current editor, if any.
     */
    @SerializedName("selection")
    val selection: Selection? = null,

    /**
     * Visible text ranges in the current editor, if any.
     */
    @SerializedName("visibleRanges")
    val visibleRanges: List<VisibleRange>? = null,

    @SerializedName("ignoredSkills")
    val ignoredSkills: List<String>? = null,

    @SerializedName("source")
    val source: String = "panel",

    @SerializedName("workspaceFolder")
    val workspaceFolder: String? = null,

    @SerializedName("workspaceFolders")
    val workspaceFolders: List<WorkspaceFolderSchema>? = null,

    @SerializedName("userLanguage")
    val userLanguage: String? = null,

    @SerializedName("model")
    val model: String? = null,

    @SerializedName("modelProviderName")
    val modelProviderName: String? = null,

    @SerializedName("chatMode")
    val chatMode: String? = null,

    @SerializedName("customChatModeId")
    val customChatModeId: String? = null,

    @SerializedName("needToolCallConfirmation")
    val needToolCallConfirmation: Boolean = false,
) : JsonRpcCommand<ConversationCreateCommandResponse> {
    /**
     * Delegates to the companion constant, so other code can match the same method string without
     * creating a command.
     */
    override fun getCommandName(): String = COMMAND_NAME

    /**
     * The Class object lets the RPC layer deserialize the reply at runtime; it must stay
     * consistent with the JsonRpcCommand type argument above.
     */
    override fun getResponseType(): Class<ConversationCreateCommandResponse> {
        return ConversationCreateCommandResponse::class.java
    }

    /**
     * The constant is compile-time, so it can be used in annotations or when-branches.
     */
    companion object {
        const val COMMAND_NAME = "conversation/create"
    }
}
