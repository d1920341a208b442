/*
 * Turns a Filter message into JSON with gson and back, keeping every field of the object rather
 * than a chosen subset.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent

/**
 * Serializer for Filter messages
 */
object FilterMessageContentSerializer : TypedMessageContentSerializer<MessageContent.Filter>() {

    override val messageType: Class<MessageContent.Filter> = MessageContent.Filter::class.java

    override val messageTypeName: String = "Filter"

    override fun serializeTyped(message: MessageContent.Filter): String? {
        return gson.toJson(message)
    }

    override fun deserializeTyped(serialized: String?): MessageContent.Filter {
        // The require guard throws IllegalArgumentException on null or empty input before parsing
        // is attempted.
        require(!serialized.isNullOrEmpty()) { "Serialized content cannot be null or empty" }
        return gson.fromJson(serialized, MessageContent.Filter::class.java)
    }
}
