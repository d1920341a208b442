/*
 * Converts Html content to and from JSON by handing the whole message object to gson, so every
 * field of the Html class is written and read back by reflection, and null or empty input is
 * refused.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent

internal object HtmlMessageContentSerializer : TypedMessageContentSerializer<MessageContent.Html>() {
    override val messageType: Class<MessageContent.Html>
        get() = MessageContent.Html::class.java
    override val messageTypeName: String
        get() = "Html"

    override fun serializeTyped(message: MessageContent.Html): String? {
        return gson.toJson(message)
    }

    override fun deserializeTyped(serialized: String?): MessageContent.Html {
        if (serialized.isNullOrEmpty()) {
            throw IllegalArgumentException("Serialized content cannot be null or empty")
        }
        return gson.fromJson(serialized, MessageContent.Html::class.java)
    }
}
