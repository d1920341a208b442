/*
 * Describes one JSON-RPC request sent under the command name "conversation/turn". It carries a
 * message for a given conversation, plus optional editor, workspace, model and confirmation
 * context. Gson's SerializedName annotations fix the JSON key for each field. Through
 * JsonRpcCommand, the command reports its name and the class its reply should be read into,
 * ConversationTurnCommandResponse.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.Selection
import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.VisibleRange
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.PartialFollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.workDoneToken
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Only message and conversationId must be supplied, and every other field has a default. The
 * workDoneToken default expression is evaluated again for each instance built without an explicit
 * token, so each such instance calls workDoneToken() anew.
 */
data class ConversationTurnCommand(
    @SerializedName("message")
    val message: Any,
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("workDoneToken")
    val workDoneToken: String = workDoneToken(),
    @SerializedName("followUp")
    val followUp: PartialFollowUp? = null,
    @SerializedName("references")
    val references: List<Reference> = emptyList(),
    @SerializedName("doc")
    val doc: Document? = null,
    @SerializedName("selection")
    val selection: Selection? = null,
    @SerializedName("visibleRanges")
    val visibleRanges: List<VisibleRange>? = null,
    @SerializedName("ignoredSkills")
    val ignoredSkills: List<String>? = null,
    @SerializedName("workspaceFolder")
    val workspaceFolder: String? = null,
    @SerializedName("workspaceFolders")
    val workspaceFolders: List<WorkspaceFolderSchema>? = null,
    @SerializedName("confirmationResponse")
    val confirmationResponse: ConfirmationResponse? = null,
    @SerializedName("model")
    val model: String? = null,
    @SerializedName("modelProviderName")
    val modelProviderName: String? = null,
    @SerializedName("chatMode")
    val chatMode: String? = null,
    @SerializedName("customChatModeId")
    val customChatModeId: String? = null,
    @SerializedName("agentSlug")
    val agentSlug: String? = null,
    @SerializedName("needToolCallConfirmation")
    val needToolCallConfirmation: Boolean = false,
) :
    JsonRpcCommand<ConversationTurnCommandResponse> {
    companion object {
        const val COMMAND_NAME = "conversation/turn"
    }

    // Returns the constant, so the name sent on the wire and COMMAND_NAME cannot drift apart.
    override fun getCommandName(): String = COMMAND_NAME
    // Gives the caller the class object for reading the reply, matching the generic type argument
    // declared on JsonRpcCommand above.
    override fun getResponseType(): Class<ConversationTurnCommandResponse> = ConversationTurnCommandResponse::class.java
}
