/*
 * Callback for a message a user sends in a chat session. The follow-up, confirmation, ignored
 * skills and model are each null when absent.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.session.ChatSession

fun interface MessageListener {
    fun onUserMessage(
        content: String,
        chatSession: ChatSession,
        followUp: ChatFollowUp?,
        confirmation: ConfirmationResponse?,
        ignoredSkills: List<String>?,
        model: ModelId?,
    )
}
