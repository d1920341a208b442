/*
 * Base controller that owns one session and ties its disposal to conversation cleanup. Subclasses
 * supply the typed conversation service. On dispose, the session is disposed first and its
 * conversation is then destroyed.
 */
package com.github.cyvotia.agent.session

import com.github.cyvotia.agent.conversation.ConversationProgressEvent
import com.github.cyvotia.agent.conversation.ConversationService

/**
 * The controller that holds a session and destroys its conversation on dispose.
 */
abstract class AbstractSessionController<TSession, TMessage, TProgressEvent>(
    session: TSession
) : SessionController<TSession> where TSession : Session, TProgressEvent : ConversationProgressEvent {

    override val session: TSession = session
    /**
     * Read during dispose, so an implementation must be available by the time dispose runs.
     */
    protected abstract val conversationService: ConversationService<TSession, TMessage, TProgressEvent>

    override fun dispose() {
        session.dispose()
        conversationService.destroyConversation(session)
    }
}
