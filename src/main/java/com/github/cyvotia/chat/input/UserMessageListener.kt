/*
 * Defines the message-bus topic for user chat messages, along with a way to publish to it. The
 * companion object is itself a listener. Calling its onUserMessage forwards every argument
 * unchanged, including nulls, to the topic's publisher. Code can therefore publish a message by
 * calling the companion directly.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.chat.conversation.agent.rpc.ConfirmationResponse
import com.github.cyvotia.chat.message.ChatFollowUp
import com.github.cyvotia.chat.session.ChatSession
import com.github.cyvotia.platform.utils.events.ProjectLevelTopicRegistrar
import com.intellij.openapi.application.ApplicationManager

interface UserMessageListener {

    fun onUserMessage(
        content: String,
        chatSession: ChatSession,
        followUp: ChatFollowUp?,
        confirmation: ConfirmationResponse?,
        ignoredSkills: List<String>?,
        model: ModelId?,
    )

    companion object : ProjectLevelTopicRegistrar<UserMessageListener>(
        "copilot.chat.message",
        UserMessageListener::class.java,
    ), MessageListener {

        override fun onUserMessage(
            content: String,
            chatSession: ChatSession,
            followUp: ChatFollowUp?,
            confirmation: ConfirmationResponse?,
            ignoredSkills: List<String>?,
            model: ModelId?,
        ) {
            // The publisher is sync, so each subscriber runs on the calling thread before this
            // call returns.
            ApplicationManager.getApplication().messageBus
                .syncPublisher(topic)
                .onUserMessage(content, chatSession, followUp, confirmation, ignoredSkills, model)
        }
    }
}
