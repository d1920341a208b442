/*
 * Writes References content in a two-level JSON form: each reference becomes its own JSON string
 * holding a type tag and the reference object, and the list of those strings is written as a JSON
 * array. Reading parses the array, decodes each string by its tag into the matching concrete
 * reference class and rebuilds the content.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.DirectoryChatReference
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.McpToolChatReference
import com.github.cyvotia.chat.message.references.WebSearchChatReference

/**
 * Serializer for [MessageContent.References].
 * Converts a list of [ChatReference] objects to JSON format.
 */
internal object ReferencesMessageContentSerializer : TypedMessageContentSerializer<MessageContent.References>() {
    override val messageType: Class<MessageContent.References>
        get() = MessageContent.References::class.java

    override val messageTypeName: String
        get() = "References"

    /**
     * For one file reference the output is an array with a single string element holding
     * {"type":"file","reference":{...}}, so the inner object is escaped inside the outer array.
     */
    override fun serializeTyped(message: MessageContent.References): String? {
        // Serialize the list of references
        return gson.toJson(message.references.map { ref ->
            serializeChatReference(ref)
        })
    }

    override fun deserializeTyped(serialized: String?): MessageContent.References {
        if (serialized.isNullOrEmpty()) {
            throw IllegalArgumentException("Serialized content cannot be null or empty")
        }

        // Deserialize as list of serialized reference strings
        val serializedRefs = gson.fromJson(serialized, Array<String>::class.java)
        // mapNotNull drops only elements whose reference decodes to null; an unknown tag throws
        // instead of being skipped.
        val references = serializedRefs.mapNotNull { refStr ->
            deserializeChatReference(refStr)
        }

        return MessageContent.References(references)
    }

    /**
     * Serialize a [ChatReference] to a JSON string with type information.
     */
    private fun serializeChatReference(reference: ChatReference): String {
        // The when has no else branch, so every ChatReference subtype must get a tag here, and the
        // same tag must be handled in deserializeChatReference.
        return when (reference) {
            is FileChatReference -> {
                gson.toJson(mapOf(
                    "type" to "file",
                    "reference" to reference
                ))
            }
            is DirectoryChatReference -> {
                gson.toJson(mapOf(
                    "type" to "directory",
                    "reference" to reference
                ))
            }
            is WebSearchChatReference -> {
                gson.toJson(mapOf(
                    "type" to "web",
                    "reference" to reference
                ))
            }
            is McpToolChatReference -> {
                gson.toJson(mapOf(
                    "type" to "mcp-tool",
                    "reference" to reference
                ))
            }
        }
    }

    /**
     * Deserialize a JSON string to the appropriate [ChatReference] type.
     */
    private fun deserializeChatReference(serialized: String): ChatReference? {
        // The string is first read as a generic map, so the reference value comes back as nested
        // maps and lists rather than a typed object.
        val map = gson.fromJson(serialized, Map::class.java)!! as Map<String, Any?>
        val type = map["type"]

        return when (type) {
            "file" -> {
                // The reference value is turned back into JSON and parsed again with the concrete
                // class chosen by the tag, since the generic map cannot be cast to that class.
                val json = gson.toJson(map["reference"])
                gson.fromJson(json, FileChatReference::class.java)
            }
            "directory" -> {
                val json = gson.toJson(map["reference"])
                gson.fromJson(json, DirectoryChatReference::class.java)
            }
            "web" -> {
                val json = gson.toJson(map["reference"])
                gson.fromJson(json, WebSearchChatReference::class.java)
            }
            "mcp-tool" -> {
                val json = gson.toJson(map["reference"])
                gson.fromJson(json, McpToolChatReference::class.java)
            }
            else -> throw IllegalArgumentException("Unknown reference type")
        }
    }
}
