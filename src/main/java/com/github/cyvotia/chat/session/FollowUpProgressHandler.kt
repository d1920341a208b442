/*
 * When a turn completes, converts the progress's single follow-up, if there is one, and pushes it
 * to the session component's follow-up display; with no follow-up nothing is updated.
 */
package com.github.cyvotia.chat.session

import com.github.cyvotia.chat.conversation.ConversationProgressHandler
import com.github.cyvotia.chat.conversation.agent.rpc.FollowUp
import com.github.cyvotia.chat.conversation.agent.rpc.message.ConversationProgressValue
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.message.ChatFollowUps

class FollowUpProgressHandler(private val sessionController: ChatSessionController) : ConversationProgressHandler() {

    override fun onComplete(progress: ConversationProgressValue) {
        progress.followUp?.let {
            sessionController.component.chatSessionComponent.updateFollowUps(toChatFollowUps(it))
        }
    }

    private fun toChatFollowUp(followUp: FollowUp) = ChatFollowUp(
        id = followUp.id,
        type = followUp.type,
        message = followUp.message
    )

    /**
     * Wraps the one converted follow-up in ChatFollowUps, which is returned as a List.
     */
    private fun toChatFollowUps(followUp: FollowUp): List<ChatFollowUp> =
        ChatFollowUps(toChatFollowUp(followUp))
}
