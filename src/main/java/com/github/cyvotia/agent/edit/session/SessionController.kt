package com.github.cyvotia.agent.edit.session

import com.github.cyvotia.agent.edit.conversation.ConversationProgressHandler
import com.github.cyvotia.agent.edit.conversation.ConversationService
import com.github.cyvotia.agent.edit.conversation.ConversationServiceFactory
import com.github.cyvotia.agent.edit.conversation.CopilotConversationServiceFactory
import com.github.cyvotia.agent.edit.conversation.agent.rpc.command.EditConversationDestroyCommand
import com.github.cyvotia.agent.edit.conversation.conversationProgressHandler
import com.github.cyvotia.agent.edit.message.CopilotEditMessageComponent
import com.github.cyvotia.agent.edit.message.EditMessage
import com.github.cyvotia.agent.edit.message.toStringContent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import io.ktor.util.collections.ConcurrentMap
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

val SessionController.lastMessage: String
    get() = session.lastMessage

/**
 * An abstract controller for a session.
 */
abstract class SessionController(
    conversationServiceFactory: ConversationServiceFactory = CopilotConversationServiceFactory,
) {
    /**
     * Active copilot responses.
     */
    val activeCopilotResponses: MutableMap<CopilotEditMessageComponent, ActiveResponse> =
        ConcurrentMap<CopilotEditMessageComponent, ActiveResponse>()

    /**
     * The conversation service for the session.
     */
    val conversationService: ConversationService = conversationServiceFactory.create(this)

    abstract val editSessionManager: SessionManager?

    /**
     * The session.
     */
    abstract val session: EditSession

    /**
     * Unlock the session.
     */
    abstract fun unlockSession()

    /**
     * Lock the session.
     */
    abstract fun lockSession()

    /**
     * Get if the session is unlocked.
     * @param editSession the session
     */
    abstract fun isUnlocked(editSession: EditSession): Boolean

    /**
     * Stop the active responses.
     */
    fun stopActiveResponses(isResponseFiltered: Boolean = false) {
        // Cancel any active replies we're waiting for
        conversationService.cancelReplies()

        // Each entry is stopped, marked cancelled and cancelled before it is removed, so no
        // response stays registered after this loop. The filtered flag is passed on to every
        // response.
        activeCopilotResponses.forEach { (messageComponent, activeResponse) ->
            messageComponent.typeWriter.stop()
            messageComponent.setCancelled()
            activeResponse.cancel(isResponseFiltered)
            removeActiveResponse(messageComponent)
        }
    }

    /**
     * Remove an active copilot response.
     */
    fun removeActiveResponse(copilotMessageComponent: CopilotEditMessageComponent) {
        if (activeCopilotResponses.containsKey(copilotMessageComponent)) {
            activeCopilotResponses.remove(copilotMessageComponent)
        }
    }

    /**
     * Get the session's input.
     */
    open fun getSessionInput(): String? {
        return null
    }

    /**
     * Update the session's input.
     */
    open fun updateInput(input: String?) = Unit

    /**
     * Add a new contextual file.
     */
    abstract fun addWorkingSetItem(file: VirtualFile)

    /**
     * Remove a contextual file.
     */
    abstract fun removeWorkingSetItem(file: VirtualFile)

    /**
     * Mark a working set item as updated with its new content.
     */
    abstract fun markWorkingSetItemUpdated(file: VirtualFile, newContent: String)

    /**
     * Show a diff view for the given file.
     */
    abstract fun showDiff(file: VirtualFile, forceNewDiffView: Boolean = false)

    /**
     * Execute a request on the session.
     */
    fun executeRequest(
        request: EditMessage,
        middleware: List<ConversationProgressHandler>,
        onResponse: () -> Unit = {}
    ) {
        // Runs off the calling thread. runBlocking holds this pooled thread until the launched
        // sendRequest child returns.
        ApplicationManager.getApplication().executeOnPooledThread {
            runBlocking {
                // The request is added to history before it is sent, so history already holds it
                // when replies arrive.
                session.history.add(request.content.toStringContent())
                launch {
                    sendRequest(request, middleware, onResponse)
                }
            }
        }
    }

    /**
     * Delete the session.
     */
    abstract fun deleteSession()

    /**
     * Destroy the edit session and dispose of it.
     */
    fun destroyEditSession() {
        // Only a session with a conversation id has a conversation to destroy. The session is
        // disposed either way.
        if (session.conversationId.isNotBlank()) {
            conversationService.destroyConversation(EditConversationDestroyCommand(session.conversationId))
        }
        Disposer.dispose(session)
    }

    /**
     * Send a request to the conversation service.
     */
    private suspend fun sendRequest(
        request: EditMessage, middleware: List<ConversationProgressHandler>, onResponse: () -> Unit = {}
    ) {
        conversationService.onReply(
            request, conversationProgressHandler(onError = { error ->
                middleware.forEach { it.onError(error) }
                handleMiddlewareCompletion(middleware, onResponse)
            }, onPartialResult = { partialResult ->
                middleware.forEach { it.onPartialResult(partialResult) }
            }, onComplete = { complete ->
                middleware.forEach { it.onComplete(complete) }
                handleMiddlewareCompletion(middleware, onResponse)
            }, onBegin = { resultItem, begin ->
                middleware.forEach { it.onBegin(resultItem, begin) }
            }, onUnauthorized = { unauthorized ->
                middleware.forEach { it.onUnauthorized(unauthorized) }
            })
        )
    }

    /**
     * Called from both onError and onComplete, so onResponse runs once per terminal callback, and
     * only after every middleware completion job has finished.
     */
    private fun handleMiddlewareCompletion(
        middleware: List<ConversationProgressHandler>,
        onResponse: () -> Unit
    ) {
        // Middleware that returns no completion job is not waited on.
        val completionJobs = middleware.mapNotNull { it.completionJob() }

        // With nothing to wait on, onResponse runs at once on the callback's own thread.
        if (completionJobs.isEmpty()) {
            onResponse()
            return
        }

        if (completionJobs.all { it.isCompleted }) {
            onResponse()
            return
        }

        // Wait for the remaining jobs on a pooled thread
        ApplicationManager.getApplication().executeOnPooledThread {
            // Waiting here leaves the callback thread free. joinAll returns once every job has
            // finished, whether normally or by cancellation, and then onResponse runs.
            runBlocking {
                completionJobs.joinAll()
            }
            onResponse()
        }
    }
}
