/*
 * Converts WorkingSet content to a JSON array of its WorkingSetData files and back with the base
 * serializer's gson. Null or empty input on deserialization throws IllegalArgumentException.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.message.WorkingSetData
import com.google.gson.reflect.TypeToken

/**
 * Serializer for working set message content
 */
object WorkingSetMessageContentSerializer : TypedMessageContentSerializer<MessageContent.WorkingSet>() {

    override val messageType = MessageContent.WorkingSet::class.java
    override val messageTypeName = "WorkingSet"

    override fun serializeTyped(message: MessageContent.WorkingSet): String? {
        return gson.toJson(message.files)
    }

    override fun deserializeTyped(serialized: String?): MessageContent.WorkingSet {
        if (serialized.isNullOrEmpty()) {
            throw IllegalArgumentException("Serialized content cannot be null or empty")
        }

        // The TypeToken keeps the WorkingSetData element type at runtime, so gson builds typed
        // entries rather than untyped maps.
        val filesType = object : TypeToken<List<WorkingSetData>>() {}.type
        val files = gson.fromJson<List<WorkingSetData>>(serialized, filesType)

        return MessageContent.WorkingSet(files)
    }
}
