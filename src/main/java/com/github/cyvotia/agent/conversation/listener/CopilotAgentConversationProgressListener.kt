/*
 * Declares the callbacks that deliver a conversation's progress. They cover the turn's identifiers
 * and model details, the streamed steps, reply text and references, and a final completion,
 * cancellation or error. Several callbacks take a parentTurnId that defaults to null, so callers
 * that don't track nested turns can leave it out. The companion TOPIC builds a message-bus Topic
 * from this interface's class, and publishers and subscribers share it as their key.
 */
package com.github.cyvotia.agent.conversation.listener

import com.github.cyvotia.agent.messageBus.Topic
import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.ChatNotification
import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationRequest
import com.github.cyvotia.chat.conversation.agent.rpc.message.AgentRound
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.chat.message.references.ChatReference

interface CopilotAgentConversationProgressListener {

    fun onConversationIdReply(conversationId: String)

    fun onTurnIdReply(turnId: String, parentTurnId: String? = null)

    fun onModelInformationReply(
        modelName: String?,
        modelProviderName: String?,
        modelBillingMultiplier: String?
    )

    fun onSteps(steps: List<Step>, parentTurnId: String? = null)

    fun onConfirmationRequest(confirmationRequest: ConfirmationRequest)

    fun onNotifications(notifications: List<ChatNotification>)

    /**
     * Implementations inherit the defaults declared here, because Kotlin overrides cannot
     * redeclare them; annotations defaults to an empty list, not null.
     */
    fun onReply(reply: String, annotations: List<ChatAnnotation> = emptyList(), parentTurnId: String? = null)

    fun onReferences(references: List<ChatReference>, parentTurnId: String? = null)

    fun onEditAgentRound(editAgentRound: AgentRound, parentTurnId: String? = null)

    fun onFilter(message: String)

    fun onError(
        message: String,
        code: Int?,
        reason: String?,
        modelName: String?,
        modelProviderName: String?,
    )

    fun onCompleted()

    fun onCancel()

    fun onSuggestedTitle(title: String)

    companion object {
        // Created once with the companion object, so every reference to TOPIC yields the same
        // instance.
        val TOPIC = Topic(CopilotAgentConversationProgressListener::class.java)
    }
}
