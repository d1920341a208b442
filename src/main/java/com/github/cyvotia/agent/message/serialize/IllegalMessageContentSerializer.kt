/*
 * Stands for content that must not be persisted: writing it always throws with the runtime class
 * name, and reading never recognises any input.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent

internal object IllegalMessageContentSerializer : MessageContentSerializer {
    override fun serialize(message: MessageContent): String {
        throw IllegalArgumentException("Illegal message content type: ${message.javaClass.name}")
    }

    override fun deserialize(serialized: String): MessageContent? {
        return null
    }
}
