/*
 * Marks a chat message as unhelpful from a toggle button. On selection it stores the UNHELPFUL
 * rating on the message, passes the message to the conversation service, and then publishes it to
 * rating listeners.
 */
package com.github.cyvotia.chat.rating

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.chat.message.ChatMessageRating
import com.github.cyvotia.platform.action.MutuallyExclusiveToggleAction
import com.intellij.openapi.actionSystem.ActionUpdateThread

/**
 * Rates the message as unhelpful.
 */
class UnhelpfulAction(private val chatMessage: ChatMessage, private val conversationService: ConversationService) :
    MutuallyExclusiveToggleAction(
	CopilotBundle.get("copilot.chat.message.unhelpful"),
	CopilotBundle.get("copilot.chat.message.unhelpful.description"),
	CopilotIcons.Dislike,
    ) {
    /**
     * Update checks for this action run on the UI thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun onSelected() {
	log.debug("Rating chat message ${chatMessage.turnId} as unhelpful}")
	// The rating is assigned first, so rateChatMessage sees UNHELPFUL rather than the previous
	// rating.
	chatMessage.rating = ChatMessageRating.UNHELPFUL
	conversationService.rateChatMessage(chatMessage)
	// Listeners hear about the change only after the service call has returned.
	MessageRatingListener.onRating(chatMessage)
    }
}
