/*
 * Base for a chat session's controller that owns a conversation service from the given factory and
 * tracks replies still streaming into message components. executeRequest adds a message to the
 * session history on a pooled thread, then sends it, fanning progress events out to the handlers
 * in list order. stopActiveResponses cancels all in-flight replies, and destroyChatSession ends
 * the conversation and disposes the session.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.conversation.ConversationProgressHandler
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.ConversationServiceFactory
import com.github.cyvotia.chat.conversation.CopilotConversationServiceFactory
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationDestroyCommand
import com.github.cyvotia.chat.conversation.conversationProgressHandler
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.CopilotMessageComponent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import io.ktor.util.collections.ConcurrentMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

abstract class SessionController(
    conversationServiceFactory: ConversationServiceFactory = CopilotConversationServiceFactory
) {

    abstract val chatSessionManager: SessionManager?

    abstract val session: ChatSession

    /**
     * Keyed by the component that displays a reply; an entry stays until stopActiveResponses or
     * removeActiveResponse drops it.
     */
    val activeCopilotResponses: MutableMap<CopilotMessageComponent, ActiveResponse> = ConcurrentMap()

    /**
     * create receives this controller during construction, before subclass properties such as
     * session are initialized.
     */
    val conversationService: ConversationService = conversationServiceFactory.create(this)

    open val sessionInput: String?
        get() = null

    abstract fun isUnlocked(chatSession: ChatSession): Boolean

    abstract fun unlockSession()
    abstract fun lockSession()

    open fun updateInput(input: String?) = Unit

    /**
     * Cancels the service's replies first. Then, for each tracked reply, it stops the typing
     * animation and step panel, marks the reply cancelled, passes isResponseFiltered to its cancel
     * and untracks it.
     */
    fun stopActiveResponses(isResponseFiltered: Boolean = false) {
        conversationService.cancelReplies()
        for ((messageComponent, activeResponse) in activeCopilotResponses) {
            messageComponent.typeWriter.stop()
            messageComponent.setCancelled()
            activeResponse.cancel(isResponseFiltered)
            removeActiveResponse(messageComponent)
            messageComponent.stepPanel.stop()
        }
    }

    fun removeActiveResponse(copilotMessageComponent: CopilotMessageComponent) {
        if (activeCopilotResponses.containsKey(copilotMessageComponent)) {
            activeCopilotResponses.remove(copilotMessageComponent)
        }
    }

    fun executeRequest(chatMessage: ChatMessage, middleware: List<ConversationProgressHandler>) {
        ApplicationManager.getApplication().executeOnPooledThread {
            // runBlocking keeps the pooled thread occupied until the launched send finishes, and
            // the history entry is added before the send starts.
            runBlocking {
                session.history.add(chatMessage.content)
                launch { sendMessage(chatMessage, middleware) }
            }
        }
    }

    fun destroyChatSession() {
        // A blank conversation id sends no destroy command, and the session is disposed in either
        // case.
        if (session.conversationId.isNotBlank()) {
            conversationService.destroyConversation(ConversationDestroyCommand(session.conversationId))
        }

        Disposer.dispose(session)
    }

    /**
     * With an empty handler list, every event is dropped.
     */
    private suspend fun sendMessage(message: ChatMessage, middleware: List<ConversationProgressHandler>) =
        conversationService.onReply(
            message, conversationProgressHandler(
                onError = { error ->
                    middleware.forEach { it.onError(error) }
                },
                onProgress = { progress ->
                    middleware.forEach { it.onProgress(progress) }
                },
                onComplete = { complete ->
                    middleware.forEach { it.onComplete(complete) }
                },
                onBegin = { begin ->
                    middleware.forEach { it.onBegin(begin) }
                },
                onUnauthorized = { unauthorized ->
                    middleware.forEach { it.onUnauthorized(unauthorized) }
                }
            )
        )
}
