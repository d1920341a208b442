package com.github.cyvotia.chat.conversation

import com.github.cyvotia.chat.conversation.agent.CopyCodeBlockResult
import com.github.cyvotia.chat.conversation.agent.DeleteTurnResult
import com.github.cyvotia.chat.conversation.agent.DestroyConversationResult
import com.github.cyvotia.chat.conversation.agent.InsertCodeBlockResult
import com.github.cyvotia.chat.conversation.agent.RateConversationMessageResult
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationDestroyCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.DeleteTurnCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.session.SessionController

/**
 * The conversation service. It is responsible for managing the conversation session.
 */
interface ConversationService {
    /**
     * Get the chat session controller for this service.
     */
    val sessionController: SessionController
    /**
     * Called when a new chat message is received.
     */
    suspend fun onReply(message: ChatMessage, handler: ConversationProgressHandler)

    /**
     * Cancel the current reply.
     */
    fun cancelReplies()

    /**
     * Rate a chat message.
     */
    fun rateChatMessage(chatMessage: ChatMessage): RateConversationMessageResult

    /**
     * Copy a code block in chat to the clipboard.
     */
    fun copyCodeBlock(copyCodeBlockCommand: CopyCodeBlockCommand): CopyCodeBlockResult

    /**
     * Insert a code block in chat at the current cursor position in the editor.
     */
    fun insertCodeBlock(insertCodeBlockCommand: InsertCodeBlockCommand): InsertCodeBlockResult

    /**
     * Delete a turn from the chat session.
     */
    fun deleteTurn(deleteTurnCommand: DeleteTurnCommand): DeleteTurnResult

    /**
     * Destroy the conversation.
     */
    fun destroyConversation(destroyConversationCommand: ConversationDestroyCommand): DestroyConversationResult
}
