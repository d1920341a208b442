/*
 * Saves and restores a FileLinkButton message in its full gson JSON form, identified by the type
 * name "FileLinkButton".
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent

/**
 * Serializer for FileLinkButton messages
 */
object FileLinkButtonMessageContentSerializer : TypedMessageContentSerializer<MessageContent.FileLinkButton>() {

    override val messageType: Class<MessageContent.FileLinkButton> = MessageContent.FileLinkButton::class.java

    override val messageTypeName: String = "FileLinkButton"

    override fun serializeTyped(message: MessageContent.FileLinkButton): String? {
        return gson.toJson(message)
    }

    override fun deserializeTyped(serialized: String?): MessageContent.FileLinkButton {
        // Null or empty text is rejected with IllegalArgumentException; otherwise gson fills a new
        // FileLinkButton from the JSON fields.
        require(!serialized.isNullOrEmpty()) { "Serialized content cannot be null or empty" }
        return gson.fromJson(serialized, MessageContent.FileLinkButton::class.java)
    }
}
