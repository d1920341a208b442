/*
 * Handles named JSON-RPC notifications, acting only on the preconditions notification. For that
 * one, it parses the payload into Preconditions, logs it at debug level, converts it and passes it
 * to the publisher. The logger and publisher are constructor parameters with defaults. The boolean
 * result tells the caller whether this listener claimed the notification.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.notification

import com.github.cyvotia.chat.conversation.agent.rpc.Preconditions
import com.github.cyvotia.chat.precondition.ChatPreconditionsPublisher
import com.github.cyvotia.chat.precondition.toChatPreconditions
import com.github.cyvotia.lang.agent.rpc.JsonRPC
import com.github.cyvotia.lang.agent.rpc.JsonRpcNotificationListener
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.google.gson.JsonElement

data class ConversationPreconditionsNotificationListener(
    private val log: Logger = GitHubLogger(ConversationPreconditionsNotificationListener::class.java),
    private val preconditionsPublisher: ChatPreconditionsPublisher = ChatPreconditionsPublisher,
) : JsonRpcNotificationListener {

    override fun handleMessage(name: String, message: JsonElement): Boolean {
        if (name == PRECONDITIONS_NOTIFICATION_NAME) {
            try {
                val conversationPreconditions: Preconditions = JsonRPC.parseResponse(
                    message,
                    Preconditions::class.java
                )

                log.debug("preconditions: $conversationPreconditions")
                preconditionsPublisher.publish(conversationPreconditions.toChatPreconditions())
            } catch (ex: Throwable) {
                log.warn("failed to publish preconditions", ex)
            }
            // Returns true even when handling failed, because the name matched.
            return true
        }

        return false
    }

    companion object {
        private const val PRECONDITIONS_NOTIFICATION_NAME = "conversation/preconditionsNotification"
    }
}
