/*
 * Stores Markdown content as the JSON of its MarkdownData alone, leaving out the wrapper, and
 * builds the wrapper again around the parsed data when reading.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MarkdownData
import com.github.cyvotia.agent.message.MessageContent

internal object MarkdownMessageContentSerializer : TypedMessageContentSerializer<MessageContent.Markdown>() {
    override val messageType: Class<MessageContent.Markdown>
        get() = MessageContent.Markdown::class.java
    override val messageTypeName: String
        get() = "Markdown"

    override fun serializeTyped(message: MessageContent.Markdown): String? {
        // Serialize the MarkdownData object
        return gson.toJson(message.data)
    }

    override fun deserializeTyped(serialized: String?): MessageContent.Markdown {
        // Empty input is rejected here, and a JSON null literal that gson turns into null fails on
        // the non-null assertion below, so a Markdown is only returned for an actual object.
        if (serialized.isNullOrEmpty()) {
            throw IllegalArgumentException("Serialized content cannot be null or empty")
        }

        // Deserialize to MarkdownData and create MessageContent.Markdown
        val data = gson.fromJson(serialized, MarkdownData::class.java)!!
        return MessageContent.Markdown(data)
    }
}
