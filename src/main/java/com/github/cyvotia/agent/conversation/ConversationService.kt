package com.github.cyvotia.agent.conversation

import com.github.cyvotia.agent.session.Session

/**
 * Abstraction of a conversation service, responsible for handling conversation-related operations.
 */
interface ConversationService<in TSession : Session, in TMessage, TProgressEvent : ConversationProgressEvent> {
    /**
     * Generates a reply to the given message in the specified session.
     *
     * @param session The session in which to generate the reply.
     * @param message The message to which to reply.
     * @param handler The handler to process the progress of the conversation.
     */
    suspend fun onReply(
        session: TSession,
        message: TMessage,
        handler: ConversationProgressHandler<TProgressEvent>,
    )

    /**
     * Cancels any ongoing replies in the specified session.
     *
     * @param session The session in which to cancel replies.
     */
    fun cancelReplies(session: TSession)

    /**
     * Deletes a turn in the specified session.
     *
     * @param session The session in which to delete the turn.
     * @param message The message representing the turn to delete.
     */
    fun deleteTurn(session: TSession, message: TMessage)

    /**
     * Destroys the conversation in the specified session.
     *
     * @param session The session to destroy.
     */
    fun destroyConversation(session: TSession)
}
