/*
 * Models one progress notification of an agent conversation as Gson maps it from JSON, tying the
 * update to a conversation and turn. The kind string says where the update sits in the turn's
 * stream, and isBegin, isReport and isEnd test it. Most other fields are optional and nullable, so
 * consumers read whichever ones the given update carries and must handle null.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.message

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotations
import com.github.cyvotia.chat.conversation.agent.rpc.ChatNotification
import com.github.cyvotia.chat.conversation.agent.rpc.CodeEdit
import com.github.cyvotia.chat.conversation.agent.rpc.CodeEdits
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.FollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.SkillResolution
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocuments
import com.google.gson.annotations.SerializedName

data class ConversationProgressValue(
    @SerializedName("kind")
    val kind: String,
    @SerializedName("conversationId")
    val conversationId: String,
    @SerializedName("turnId")
    val turnId: String,
    @SerializedName("parentTurnId")
    val parentTurnId: String? = null,
    @SerializedName("reply")
    val reply: String? = null,
    @SerializedName("followUp")
    val followUp: FollowUp? = null,
    @SerializedName("suggestedTitle")
    val suggestedTitle: String? = null,
    @SerializedName("annotations")
    val annotations: List<ChatAnnotation>? = ChatAnnotations(),
    @SerializedName("references")
    val references: List<Reference>? = null,
    @SerializedName("codeEdits")
    val codeEdits: List<CodeEdit>? = CodeEdits(),
    @SerializedName("skillResolutions")
    val skillResolutions: List<SkillResolution>? = null,
    @SerializedName("updatedDocuments")
    val updatedDocuments: List<UpdatedDocument>? = UpdatedDocuments(),
    @SerializedName("steps")
    val steps: List<Step>? = Steps(),
    @SerializedName("confirmationRequest")
    val confirmationRequest: ConfirmationRequest? = null,
    @SerializedName("error")
    val error: ConversationError? = null,
    @SerializedName("unauthorized")
    val unauthorized: Unauthorized? = null,
    @SerializedName("hideText")
    val hideText: Boolean = false,
    @SerializedName("agentSlug")
    val agentSlug: String? = null,
    @SerializedName("notifications")
    val notifications: List<ChatNotification>? = null,
    @SerializedName("editAgentRounds")
    val editAgentRounds: List<AgentRound>? = null,
) {
    // Kind is trimmed and compared ignoring case, so " Begin " counts as begin; the three kind
    // tests are exclusive, and an unknown kind makes all of them false.
    fun isBegin(): Boolean {
        return this.kind.trim().equals("begin", true)
    }

    fun isReport(): Boolean {
        return this.kind.trim().equals("report", true)
    }

    // Same matching as isBegin, here against end.
    fun isEnd(): Boolean {
        return this.kind.trim().equals("end", true)
    }
}
