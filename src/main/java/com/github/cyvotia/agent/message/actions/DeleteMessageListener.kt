/*
 * Defines the deletion callback. TOPIC is the key shared by publishers and subscribers on
 * CopilotMessageBus.
 */
package com.github.cyvotia.agent.message.actions

import com.github.cyvotia.agent.message.Message
import com.github.cyvotia.agent.messageBus.Topic

/**
 * Delete message listener topic.
 */
interface DeleteMessageListener {
    fun delete(message: Message)

    companion object {
        val TOPIC: Topic<DeleteMessageListener> = Topic(DeleteMessageListener::class.java)
    }
}
