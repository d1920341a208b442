/*
 * Wraps another message content as a Hide without a format of its own: the wrapped content is
 * written by whichever serializer the factory picks for it. Reading back tries the registered
 * serializers in list order and wraps the first non-null result, and firstNotNullOf throws
 * NoSuchElementException if none accepts the string.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent

internal object HideMessageContentSerializer : TypedMessageContentSerializer<MessageContent.Hide>() {
    override val messageType: Class<MessageContent.Hide>
        get() = MessageContent.Hide::class.java
    override val messageTypeName: String
        get() = "Hide"

    override fun serializeTyped(message: MessageContent.Hide): String? {
        // A transient inner content gets the serializer that throws, so hiding it does not make it
        // serializable.
        val serializer = MessageContentSerializerFactory.getSerializer(message.content)
        return serializer.serialize(message.content)
    }

    override fun deserializeTyped(serialized: String?): MessageContent.Hide {
        if (serialized.isNullOrEmpty()) {
            throw IllegalArgumentException("Serialized content cannot be null or empty")
        }

        // Try to identify and deserialize the content using all available serializers
        val content = MessageContentSerializerFactory.allSerializers.firstNotNullOf { serializer ->
            serializer.deserialize(serialized)
        }
        return MessageContent.Hide(content)
    }
}
