/*
 * Saves a user message's attached references and current file URI as a JSON object. Each reference
 * is itself a JSON string that tags its concrete class ("file", "directory", "web", "mcp-tool")
 * beside the reference's fields. Reading accepts that object form and falls back to a bare array
 * of tagged reference strings, which carries no current file URI. Unreadable or unknown references
 * are dropped rather than failing the whole message, and null or empty input yields an empty
 * context.
 */
package com.github.cyvotia.agent.message.serialize

import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.DirectoryChatReference
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.McpToolChatReference
import com.github.cyvotia.chat.message.references.WebSearchChatReference

/**
 * Serializer for fixed context panel (references and current file)
 */
object UserMessageContextMessageContentSerializer : TypedMessageContentSerializer<MessageContent.UserMessageContext>() {

    override val messageType = MessageContent.UserMessageContext::class.java
    override val messageTypeName = "FixedContextPanel"

    override fun serializeTyped(message: MessageContent.UserMessageContext): String? {
        // Each reference is already a JSON string, so the references are encoded twice: they
        // appear as escaped strings inside the outer object.
        val data = mapOf(
            "references" to message.references.map { serializeChatReference(it) },
            "currentFileUri" to message.currentFileUri
        )
        return gson.toJson(data)
    }

    override fun deserializeTyped(serialized: String?): MessageContent.UserMessageContext {
        if (serialized.isNullOrEmpty()) {
            // Unlike the other typed serializers, empty input is not an error here; it means a
            // context with no references.
            return MessageContent.UserMessageContext(emptyList())
        }

        return try {
            @Suppress("UNCHECKED_CAST")
            val data = gson.fromJson(serialized, Map::class.java) as Map<String, Any?>
            // Anything other than a list under "references", including a missing key, counts as no
            // references, and non-string elements are skipped below.
            val referencesData = (data["references"] as? List<*>) ?: emptyList<Any>()
            val currentFileUri = data["currentFileUri"] as? String
            val references = referencesData.mapNotNull { serializedReference ->
                if (serializedReference is String) {
                    deserializeChatReference(serializedReference)
                } else {
                    null
                }
            }
            MessageContent.UserMessageContext(references, currentFileUri)
        } catch (e: Exception) {
            // If parsing as a new format fails, try parsing as an old array format
            val array = gson.fromJson(serialized, Array<String>::class.java)
            val references = array.mapNotNull { deserializeChatReference(it) }
            MessageContent.UserMessageContext(references)
        }
    }

    private fun serializeChatReference(reference: ChatReference): String {
        // Adding a ChatReference subtype needs a branch here and a matching tag in
        // deserializeChatReference, or that reference will not survive a round trip.
        return when (reference) {
            is FileChatReference -> gson.toJson(mapOf("type" to "file", "reference" to reference))
            is DirectoryChatReference -> gson.toJson(mapOf("type" to "directory", "reference" to reference))
            is WebSearchChatReference -> gson.toJson(mapOf("type" to "web", "reference" to reference))
            is McpToolChatReference -> gson.toJson(mapOf("type" to "mcp-tool", "reference" to reference))
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun deserializeChatReference(serialized: String): ChatReference? {
        return try {
            val map = gson.fromJson(serialized, Map::class.java) as Map<String, Any>
            // The untyped reference map is encoded again with gson and decoded into the concrete
            // class named by the tag. An unknown tag gives null, and a missing or non-string type
            // throws, is caught below and also gives null.
            when (map["type"] as String) {
                "file" -> gson.fromJson(
                    gson.toJson(map["reference"]),
                    FileChatReference::class.java
                )

                "directory" -> gson.fromJson(
                    gson.toJson(map["reference"]),
                    DirectoryChatReference::class.java
                )

                "web" -> gson.fromJson(
                    gson.toJson(map["reference"]),
                    WebSearchChatReference::class.java
                )

                "mcp-tool" -> gson.fromJson(
                    gson.toJson(map["reference"]),
                    McpToolChatReference::class.java
                )

                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }
}
