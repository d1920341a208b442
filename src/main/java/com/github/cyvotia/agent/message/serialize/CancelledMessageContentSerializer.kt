/*
 * Handles the Cancelled marker, which carries no data, so nothing is stored beyond its type.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent

/**
 * Serializer for Cancelled messages
 */
object CancelledMessageContentSerializer : TypedMessageContentSerializer<MessageContent.Cancelled>() {

    override val messageType: Class<MessageContent.Cancelled> = MessageContent.Cancelled::class.java

    override val messageTypeName: String = "Cancelled"

    /**
     * Returning null means no payload text is kept for this message.
     */
    override fun serializeTyped(message: MessageContent.Cancelled): String? {
        // Cancelled messages don't need detailed serialization
        return null
    }

    override fun deserializeTyped(serialized: String?): MessageContent.Cancelled {
        // The input is ignored, including null, because every cancelled message is this one
        // object.
        return MessageContent.Cancelled
    }
}
