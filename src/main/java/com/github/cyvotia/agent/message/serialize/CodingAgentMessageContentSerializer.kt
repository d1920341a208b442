/*
 * Round-trips a CodingAgentMessage through gson, writing the whole message object as JSON and
 * reading it back into the same class.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent

/**
 * Serializer for CodingAgentMessage messages
 */
object CodingAgentMessageContentSerializer : TypedMessageContentSerializer<MessageContent.CodingAgentMessage>() {

    override val messageType: Class<MessageContent.CodingAgentMessage> = MessageContent.CodingAgentMessage::class.java

    override val messageTypeName: String = "CodingAgentMessage"

    override fun serializeTyped(message: MessageContent.CodingAgentMessage): String? {
        return gson.toJson(message)
    }

    override fun deserializeTyped(serialized: String?): MessageContent.CodingAgentMessage {
        // Rejects null or empty text with IllegalArgumentException; other malformed JSON fails
        // with whatever gson throws.
        require(!serialized.isNullOrEmpty()) { "Serialized content cannot be null or empty" }
        return gson.fromJson(serialized, MessageContent.CodingAgentMessage::class.java)
    }
}
