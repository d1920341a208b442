/*
 * Stores an Error message by serializing the whole object with gson, and restores it by reflection
 * into MessageContent.Error.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent

/**
 * Serializer for Error messages
 */
object ErrorMessageContentSerializer : TypedMessageContentSerializer<MessageContent.Error>() {

    override val messageType: Class<MessageContent.Error> = MessageContent.Error::class.java

    override val messageTypeName: String = "Error"

    override fun serializeTyped(message: MessageContent.Error): String? {
        return gson.toJson(message)
    }

    override fun deserializeTyped(serialized: String?): MessageContent.Error {
        // Null or empty input is refused with IllegalArgumentException instead of producing an
        // empty Error.
        require(!serialized.isNullOrEmpty()) { "Serialized content cannot be null or empty" }
        return gson.fromJson(serialized, MessageContent.Error::class.java)
    }
}
