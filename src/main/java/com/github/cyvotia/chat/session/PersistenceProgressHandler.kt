/*
 * Collects the streamed progress of one conversation turn into a persisted turn made of the
 * original request and a response message, then saves it when the conversation ends. onProgress
 * appends reply text and attaches annotations, confirmation requests, notifications, references
 * and step updates to the shared builders. onError marks the response as filtered or errored,
 * unless it was cancelled, and onComplete only triggers saving. persistTurn builds the turn,
 * checks that it has something worth keeping, writes it at most once and then updates the
 * session's modified time. References are only gathered after onBegin has created their builder.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.conversation.ConversationProgressHandler
import com.github.cyvotia.chat.conversation.agent.rpc.Unauthorized
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationError
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.conversation.agent.rpc.message.StepUpdater
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.references.ChatReferencesBuilder
import com.github.cyvotia.chat.message.references.toChatReferences
import com.github.cyvotia.chat.session.persistence.ChatSessionPersistenceService
import com.github.cyvotia.chat.session.persistence.PersistedMessageBuilder
import com.github.cyvotia.chat.session.persistence.PersistedMessageStatus
import com.github.cyvotia.chat.session.persistence.PersistedMessageType
import com.github.cyvotia.chat.session.persistence.PersistedTurn
import com.github.cyvotia.chat.session.persistence.PersistedTurnBuilder
import com.github.cyvotia.chat.session.persistence.toPersistedAgent
import com.github.cyvotia.chat.session.persistence.toPersistedConfirmationRequest
import com.github.cyvotia.chat.session.persistence.toPersistedMessage
import com.github.cyvotia.chat.session.persistence.toPersistedMessageAnnotations
import com.github.cyvotia.chat.session.persistence.toPersistedNotifications
import com.github.cyvotia.chat.session.persistence.toPersistedReferences
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.chat.utils.getNow
import com.intellij.openapi.Disposable
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.datetime.Instant

class PersistenceProgressHandler(
    chatMessage: ChatMessage,
    private val sessionController: SessionController,
    private val persistenceService: ChatSessionPersistenceService
) : ConversationProgressHandler() {

    /**
     * Counts the reply characters received so far; it is the start offset for the next chunk's
     * annotations. For example, after chunks "Hi" and "there!", the second chunk's annotations
     * span 2 to 8.
     */
    private var messageOffset = 0
    /**
     * Stays null until onBegin runs; until then, references from progress are dropped and none are
     * attached when the turn is built.
     */
    private var referencesBuilder: ChatReferencesBuilder? = null

    /**
     * Ensures the turn is written at most once, even when both onError and onComplete reach
     * persistTurn.
     */
    private val hasPersistTurnBeenCalled = AtomicBoolean(false)

    private val turnBuilder = PersistedTurnBuilder(
        sessionId = sessionController.session.id,
        request = chatMessage.toPersistedMessage()
    )

    private val turnResponseBuilder = PersistedMessageBuilder(
        user = Users.copilotUser.name,
        type = PersistedMessageType.RESPONSE,
        agent = chatMessage.agent?.toPersistedAgent()
    )

    override fun onBegin(disposable: Disposable) {
        referencesBuilder = ChatReferencesBuilder()
    }

    override fun onError(error: ConversationError) {
        if (turnResponseBuilder.hasNotBeenCancelled()) {
            // Only an explicit true marks the response as filtered; any other value records it as
            // an error.
            when (error.responseIsFiltered) {
                true -> turnResponseBuilder.status(PersistedMessageStatus.FILTERED)
                else -> turnResponseBuilder.status(PersistedMessageStatus.ERROR)
            }

            turnResponseBuilder.setContent(error.message)
            // A missing error code is stored as 0, and a missing reason as an empty string.
            turnResponseBuilder.errorCode(error.code?.toInt() ?: 0)
            turnResponseBuilder.errorReason(error.reason.orEmpty())
        }

        // There could have been some steps handled before an error was returned
        persistTurn()
    }

    override fun onComplete(progress: ConversationProgressValue) {
        // There may not be a reply, but steps may have been handled, so attempt to persist the turn
        persistTurn()
    }

    override fun onProgress(progress: ConversationProgressValue) {
        // The turn id, annotations and confirmation request are only taken from chunks that carry
        // reply text.
        progress.reply?.let { reply ->
            turnBuilder.id(progress.turnId)

            turnResponseBuilder.appendContent(reply)

            // Annotation offsets are relative to the whole response, so they are shifted by the
            // characters already received.
            progress.annotations?.takeIf { it.isNotEmpty() }?.let {
                turnResponseBuilder.annotations(
                    value = it.toPersistedMessageAnnotations(
                        startOffset = messageOffset,
                        stopOffset = messageOffset + reply.count()
                    )
                )
            }

            progress.confirmationRequest?.let {
                turnResponseBuilder.confirmationRequest(
                    value = it.toPersistedConfirmationRequest()
                )
            }
        }

        progress.references?.let { references ->
            references.toChatReferences()?.let { referencesBuilder?.addReferences(it) }
        }

        progress.notifications?.let { notifications ->
            turnResponseBuilder.notifications(notifications.toPersistedNotifications())
        }

        // Step updates are applied directly to the turn builder, so steps are kept even when no
        // reply text arrives.
        if (progress.steps.isNullOrEmpty().not()) {
            StepUpdater(turnBuilder, progress.steps).update()
        }

        // This runs after the annotations are computed, so they use the chunk's start position
        // rather than its end.
        messageOffset += progress.reply?.count() ?: 0
    }

    override fun onUnauthorized(unauthorized: Unauthorized) { }

    /**
     * getCanBePersisted is checked before compareAndSet, so a call that finds nothing to save
     * leaves the flag unset and a later call can still save.
     */
    @Synchronized private fun persistTurn() {
        with (buildTurn()) {
            if (getCanBePersisted(this) && hasPersistTurnBeenCalled.compareAndSet(false, true)) {
                persistenceService.persistTurn(this)
                updateModifiedAt()
            }
        }
    }

    /**
     * For example, a blank response with no confirmation response and no steps is rejected, while
     * any steps alone are enough.
     */
    private fun getCanBePersisted(turn: PersistedTurn): Boolean {
        return turn.response?.let { response ->

            // If there has been a confirmation request, there may not be any content present right now which
            // will be added later, so consider all confirmation requests as valid.
            (turn.request.confirmationResponse != null || response.content.isNotBlank())
                    || turn.steps.isNotEmpty()
        } ?: turn.steps.isNotEmpty()
    }

    /**
     * Each call adds the references gathered so far to the response builder before the turn is
     * built.
     */
    private fun buildTurn(): PersistedTurn {
        referencesBuilder?.build()?.let { references ->
            turnResponseBuilder.references(references.toPersistedReferences())
        }

        return turnBuilder
            .response(turnResponseBuilder.build())
            .build()
    }

    /**
     * Sets the same timestamp on the in-memory session and the stored session so that the two stay
     * in step.
     */
    private fun updateModifiedAt(modifiedAt: Instant = Instant.getNow()) {
        sessionController.session.modifiedAt = modifiedAt
        persistenceService.updateModifiedAt(
            sessionId = sessionController.session.id,
            modifiedAt = modifiedAt
        )
    }
}
