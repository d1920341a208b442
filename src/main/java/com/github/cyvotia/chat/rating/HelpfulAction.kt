/*
 * Marks a chat message as helpful from a toggle button. On selection it stores the HELPFUL rating
 * on the message, passes the message to the conversation service, and then publishes it to rating
 * listeners.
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
 * Rates the message as helpful.
 */
class HelpfulAction(private val chatMessage: ChatMessage, val conversationService: ConversationService) :
    MutuallyExclusiveToggleAction(
	CopilotBundle.get("copilot.chat.message.helpful"),
	CopilotBundle.get("copilot.chat.message.helpful.description"),
	CopilotIcons.Like,
) {
    /**
     * Update checks for this action run on the UI thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun onSelected() {
	log.debug("Rating chat message ${chatMessage.turnId} as helpful}")
	// The rating is set before the service call, so the service receives the message already
	// carrying its new rating.
	chatMessage.rating = ChatMessageRating.HELPFUL
	conversationService.rateChatMessage(chatMessage)
	// Subscribers are notified only after the service has been handed the rated message.
	MessageRatingListener.onRating(chatMessage)
    }
}
