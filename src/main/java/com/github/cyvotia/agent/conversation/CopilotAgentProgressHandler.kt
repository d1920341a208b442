/*
 * Turns conversation progress callbacks into events published synchronously on the listener topic
 * of the message bus. It remembers the last conversation ID and turn ID, so each is announced only
 * when a new, different value arrives. Each of the error, cancel and completion paths ends by
 * publishing a completion event.
 */
package com.github.cyvotia.agent.conversation

import com.github.cyvotia.agent.conversation.listener.CopilotAgentConversationProgressListener
import com.github.cyvotia.agent.messageBus.CopilotMessageBus
import com.github.cyvotia.chat.agent.RemoteAgentService
import com.github.cyvotia.chat.agent.getRemoteAgentBySlug
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.message.references.toChatReferences

class CopilotAgentProgressHandler(
    private val messageBus: CopilotMessageBus,
    private val remoteAgentService: RemoteAgentService = RemoteAgentService(),
) : AbstractCopilotAgentConversationProgressHandler() {

    /**
     * Last turn ID announced. It is null until the first nonblank one arrives and is compared on
     * every progress update.
     */
    private var turnId: String? = null
    private var conversationId: String? = null

    override fun onBegin() {
        // Not Implemented
    }

    override fun onError(error: ConversationError) {
        // Only a flag of exactly true counts as filtered; null falls through to the error branch.
        if (error.responseIsFiltered == true) {
            syncPublisher().onFilter(error.message)
        } else {
            // A missing error code is sent as 0.
            syncPublisher().onError(
                error.message,
                error.code?.toInt() ?: 0,
                error.reason,
                error.modelName,
                error.modelProviderName,
            )
        }
        // Published after either branch, so listeners also see completion when an error ends the
        // turn.
        syncPublisher().onCompleted()
    }

    override fun onProgress(progress: ConversationProgressValue) {
        // A blank ID is skipped and does not clear the stored one. For example, IDs "a", "", "a"
        // publish only once.
        if (conversationId != progress.conversationId && progress.conversationId.isNotBlank()) {
            conversationId = progress.conversationId
            syncPublisher().onConversationIdReply(conversationId!!)
        }

        if (turnId != progress.turnId && progress.turnId.isNotBlank()) {
            turnId = progress.turnId
            syncPublisher().onTurnIdReply(turnId!!, progress.parentTurnId)
        }

        progress.references?.toChatReferences()?.let { references ->
            syncPublisher().onReferences(
                references,
                progress.parentTurnId,
            )
        }
        // Null and empty step lists publish nothing.
        progress.steps?.takeIf { it.isNotEmpty() }?.let {
            syncPublisher().onSteps(it, progress.parentTurnId)
        }
        progress.confirmationRequest?.let {
            syncPublisher().onConfirmationRequest(it)
        }
        progress.notifications?.takeIf { it.isNotEmpty() }?.let {
            syncPublisher().onNotifications(it)
        }
        // Reply text is dropped when hideText is set. Missing annotations are sent as an empty
        // list.
        progress.reply?.takeUnless {
            progress.hideText
        }?.let {
            syncPublisher().onReply(
                it,
                progress.annotations ?: emptyList(),
                progress.parentTurnId,
            )
        }
        // Each round is published as its own event, in list order.
        if (!progress.editAgentRounds.isNullOrEmpty()) {
            progress.editAgentRounds.forEach {
                syncPublisher().onEditAgentRound(it, progress.parentTurnId)
            }
        }
    }

    override fun onComplete(complete: ConversationProgressValue) {
        complete.suggestedTitle?.let {
            syncPublisher().onSuggestedTitle(it)
        }
        syncPublisher().onCompleted()
    }

    override fun onSyncConversationId(conversationId: String) {
        // Unlike onProgress, this path does not check for blank IDs, so a blank ID is stored and
        // published.
        if (this.conversationId == conversationId) {
            return
        }
        this.conversationId = conversationId

        // Send the conversation ID to the listeners
        syncPublisher().onConversationIdReply(conversationId)
    }

    override fun onSyncModelInformation(
        modelName: String?,
        modelProviderName: String?,
        modelBillingMultiplier: String?,
    ) {
        syncPublisher().onModelInformationReply(
            modelName,
            modelProviderName,
            modelBillingMultiplier,
        )
    }

    override fun onCancel() {
        syncPublisher().onCancel()
        syncPublisher().onCompleted()
    }

    override fun onUnauthorized(unauthorized: Unauthorized) {
        // The agent is only looked up; nothing further is done with it.
        remoteAgentService.getRemoteAgentBySlug(unauthorized.agentSlug) ?: return
    }

    /**
     * Looks up the publisher anew on each call instead of holding one.
     */
    private fun syncPublisher() = messageBus.syncPublisher(CopilotAgentConversationProgressListener.TOPIC)
}
