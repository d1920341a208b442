/*
 * Stores a sub-turn as a JSON object holding its turn id, its parent turn id and a "contents"
 * array. Each nested content is encoded by the general MessageContentSerializer and embedded as
 * parsed JSON, not as an escaped string. Deserialization reverses this: it hands each array
 * element back to MessageContentSerializer and collects the results into a Graph, so any content
 * type that dispatcher handles can be nested.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.util.Graph
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Serializer for sub-turn message content
 */
object SubTurnMessageContentSerializer : TypedMessageContentSerializer<MessageContent.SubTurn>() {

    override val messageType = MessageContent.SubTurn::class.java
    override val messageTypeName = "SubTurn"

    override fun serializeTyped(message: MessageContent.SubTurn): String? {
        val subTurnData = JsonObject().apply {
            addProperty("turnId", message.turnId)
            addProperty("parentTurnId", message.parentTurnId)

            val contentsArray = JsonArray()
            for (content in message.contents) {
                val serializedContent = MessageContentSerializer.serialize(content)
                // Parsing the string back into a JsonElement nests the content as structured JSON,
                // which lets the deserializer pass element.toString() straight back to
                // MessageContentSerializer.
                contentsArray.add(JsonParser.parseString(serializedContent))
            }
            add("contents", contentsArray)
        }

        return gson.toJson(subTurnData)
    }

    override fun deserializeTyped(serialized: String?): MessageContent.SubTurn {
        if (serialized.isNullOrEmpty()) {
            throw IllegalArgumentException("Serialized content cannot be null or empty")
        }

        val jsonObject = JsonParser.parseString(serialized).asJsonObject

        // Both ids are required: for a missing key, get returns null and the asString call then
        // throws.
        val turnId = jsonObject.get("turnId").asString
        val parentTurnId = jsonObject.get("parentTurnId").asString

        val contentsGraph = Graph<MessageContent>()
        val contentsArray = jsonObject.getAsJsonArray("contents")

        // A missing "contents" array gives an empty graph. Elements the dispatcher returns as null
        // are dropped without error, so a round trip can lose entries.
        contentsArray?.forEach { element ->
            val contentJson = element.toString()
            val deserializedContent = MessageContentSerializer.deserialize(contentJson)
            if (deserializedContent != null) {
                contentsGraph.add(deserializedContent)
            }
        }

        return MessageContent.SubTurn(
            turnId = turnId,
            parentTurnId = parentTurnId,
            contents = contentsGraph
        )
    }
}
