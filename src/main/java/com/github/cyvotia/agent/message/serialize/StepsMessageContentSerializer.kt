/*
 * Converts Steps content to a JSON array of its steps and back, using the gson instance from the
 * base serializer. Null or empty input on deserialization throws IllegalArgumentException rather
 * than giving an empty list.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.google.gson.reflect.TypeToken

/**
 * Serializer for steps message content
 */
object StepsMessageContentSerializer : TypedMessageContentSerializer<MessageContent.Steps>() {

    override val messageType = MessageContent.Steps::class.java
    override val messageTypeName = "Steps"

    override fun serializeTyped(message: MessageContent.Steps): String? {
        return gson.toJson(message.steps)
    }

    override fun deserializeTyped(serialized: String?): MessageContent.Steps {
        if (serialized.isNullOrEmpty()) {
            throw IllegalArgumentException("Serialized content cannot be null or empty")
        }

        // The anonymous TypeToken subclass keeps the List<Step> element type at runtime, so gson
        // builds Step objects instead of untyped maps.
        val stepsType = object : TypeToken<List<Step>>() {}.type
        val steps = gson.fromJson<List<Step>>(serialized, stepsType)

        return MessageContent.Steps(steps)
    }
}
