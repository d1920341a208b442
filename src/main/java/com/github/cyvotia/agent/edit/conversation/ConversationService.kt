/*
 * Contract for a conversation bound to a SessionController. onReply is a suspending call that
 * reports through the handler it is given, while destroyConversation returns a
 * DestroyConversationResult directly rather than a promise.
 */
package com.github.cyvotia.agent.edit.conversation

import com.github.cyvotia.agent.edit.conversation.agent.DestroyConversationResult
import com.github.cyvotia.agent.edit.conversation.agent.rpc.command.EditConversationDestroyCommand
import com.github.cyvotia.agent.edit.message.EditMessage
import com.github.cyvotia.agent.edit.session.SessionController

interface ConversationService {
    val sessionController: SessionController

    suspend fun onReply(message: EditMessage, handler: ConversationProgressHandler)

    fun cancelReplies()

    fun destroyConversation(destroyConversationCommand: EditConversationDestroyCommand): DestroyConversationResult
}
