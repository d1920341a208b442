/*
 * Defines the two-way contract between message content and strings, with companion entry points
 * that pick a serializer by runtime type for writing and, for reading, try every registered
 * serializer in list order.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent

interface MessageContentSerializer {

    fun serialize(message: MessageContent): String

    fun deserialize(serialized: String): MessageContent?

    companion object {
        fun serialize(message: MessageContent): String {
            val serializer = MessageContentSerializerFactory.getSerializer(message)
            return serializer.serialize(message)
        }

        // Returns null when no serializer accepts the string, rather than throwing.
        fun deserialize(serialized: String): MessageContent? {
            return MessageContentSerializerFactory.allSerializers.firstNotNullOfOrNull { serializer ->
                serializer.deserialize(serialized)
            }
        }
    }
}
