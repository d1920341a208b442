/*
 * References discriminated by "type" and decoded by typeAdapter: "file", "directory", "tool" and
 * "github.web-search" map to their data classes, and anything else, including a missing type,
 * becomes UnknownReference.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject

import java.lang.reflect.Type

import kotlin.jvm.JvmField

/**
 * A reference. Discriminated by `type`.
 */
sealed interface Reference {
    /** Reference type discriminator: "file", "directory", "tool", "github.web-search" */
    val type: String

    companion object {
        /**
         * JvmField exposes it as a plain static field for Java callers.
         */
        @JvmField
        val typeAdapter: JsonDeserializer<Reference> = object : JsonDeserializer<Reference> {
            private val gson = Gson()

            override fun deserialize(jsonElement: JsonElement, type: Type, context: JsonDeserializationContext): Reference {
                val obj = jsonElement.asJsonObject
                // A null-safe lookup, so an object without "type" falls to the else branch; for
                // example, {"type":"tool"} yields a ToolReference.
                return when (obj["type"]?.asString) {
                    "file" -> gson.fromJson(obj, FileReference::class.java)
                    "directory" -> gson.fromJson(obj, DirectoryReference::class.java)
                    "tool" -> gson.fromJson(obj, ToolReference::class.java)
                    "github.web-search" -> gson.fromJson(obj, WebSearchReference::class.java)
                    else -> UnknownReference(obj.toStringOrNull())
                }
            }
        }

        /**
         * Yields asString of the object, or null when that call throws.
         */
        private fun JsonObject.toStringOrNull(): String? =
            runCatching { asString }.getOrNull()
    }
}
