/*
 * Preconditions from preconditions.results; typeAdapter picks a subtype by each object's "type":
 * "token" and "chat_enabled" map to their classes, and any other value maps to
 * UnknownPrecondition.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement

import java.lang.reflect.Type

import kotlin.jvm.JvmField

/**
 * A precondition as returned in `preconditions.results`.
 */
sealed interface Precondition {
    /** Precondition type (e.g. "token", "chat_enabled") */
    val type: String

    /** Precondition status */
    val status: String

    companion object {
        @JvmField
        val typeAdapter: JsonDeserializer<Precondition> = object : JsonDeserializer<Precondition> {
            // Default Gson, not context, so subtypes skip the caller's registered adapters.
            private val gson = Gson()

            override fun deserialize(json: JsonElement, type: Type, context: JsonDeserializationContext): Precondition {
                val obj = json.asJsonObject
                // Requires a "type" member; for an unknown type only the type string is kept and
                // the rest of the object is dropped.
                return when (val preconditionType = obj["type"].asString) {
                    "token" -> gson.fromJson(obj, TokenPrecondition::class.java)
                    "chat_enabled" -> gson.fromJson(obj, ChatEnabledPrecondition::class.java)
                    else -> UnknownPrecondition(preconditionType)
                }
            }
        }
    }
}
