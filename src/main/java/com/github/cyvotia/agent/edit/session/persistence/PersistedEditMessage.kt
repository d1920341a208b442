/*
 * Converts edit-session messages between the in-memory EditMessage model and a persisted form, and
 * encodes statuses, content lists and model information as JSON strings through one shared Gson
 * instance. Loading goes through toEditMessage, which takes timestamps and the turn id from the
 * owning turn and the user object from the caller. Saving goes through toPersistedEditMessage,
 * which keeps only the user's name. Each JSON form marks its sealed variant with an uppercase
 * "type" key, and the matching reader turns unknown or incomplete entries into null; content lists
 * drop those entries.
 */
package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.chat.conversation.agent.rpc.command.ModelInformation
import com.github.cyvotia.chat.session.persistence.PersistedMessageType
import com.github.cyvotia.agent.edit.message.EditMessage
import com.github.cyvotia.agent.edit.message.EditMessageContent
import com.github.cyvotia.agent.edit.message.EditMessageStatus
import com.github.cyvotia.chat.session.persistence.toChatMessageType
import com.github.cyvotia.chat.session.persistence.toPersistedMessageType
import com.github.cyvotia.chat.user.GitHubUser
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

/**
 * Represents a message within an edit session.
 *
 * This model stores:
 * - user: user ID
 * - type: user or assistant message
 * - status: status of the message
 * - content: the message content
 * - workingSet: persisted working set for user messages
 * - modelInformation: information about the model, if any
 */
data class PersistedEditMessage(
    val user: String,  // User ID
    val type: PersistedMessageType,
    val status: PersistedEditMessageStatus,
    val content: List<PersistedEditMessageContent>,
    val workingSet: List<PersistedEditReference> = emptyList(),
    val modelInformation: ModelInformation?
)

/**
 * createdAt, deletedAt and turnId come from the given turn rather than from the message, and the
 * stored user string is not read; the caller's GitHubUser is attached instead.
 */
fun PersistedEditMessage.toEditMessage(turn: PersistedEditTurn, user: GitHubUser): EditMessage {
    val message = EditMessage(
        type = type.toChatMessageType(),
        createdAt = turn.createdAt,
        deletedAt = turn.deletedAt,
        workingSet = workingSet.map { it.toEditReference() },
        user = user,
        turnId = turn.id,
        status = status.toEditMessageStatus(),
        modelInformation = modelInformation
    )
    /**
     * Content is appended to the message's own content list instead of being passed to the
     * constructor, in the same order as the persisted entries.
     */
    message.content.addAll(content.map { it.toEditMessageContent() })
    return message
}

fun PersistedEditMessageStatus.toEditMessageStatus(): EditMessageStatus = when (this) {
    is PersistedEditMessageStatus.Ok -> EditMessageStatus.Ok
    is PersistedEditMessageStatus.Error -> EditMessageStatus.Error(message, code, reason, modelName, modelProviderName)
    is PersistedEditMessageStatus.Filtered -> EditMessageStatus.Filtered(message)
    is PersistedEditMessageStatus.Cancelled -> EditMessageStatus.Cancelled(message)
}

fun PersistedEditMessageContent.toEditMessageContent(): EditMessageContent = when (this) {
    is PersistedEditMessageContent.Markdown -> EditMessageContent.Markdown(text)
    is PersistedEditMessageContent.FileReference -> EditMessageContent.FileReference(basename, uri)
}

@Suppress("unused")
fun EditMessage.toPersistedEditMessage(): PersistedEditMessage {
    // A null user is stored as an empty string.
    return PersistedEditMessage(
        user = user?.name ?: "",
        type = type.toPersistedMessageType(),
        status = status.toPersistedEditMessageStatus(),
        content = content.map { it.toPersistedEditMessageContent() },
        workingSet = workingSet.map { it.toPersistedEditReference() },
        modelInformation = modelInformation
    )
}

@Suppress("unused")
fun EditMessageStatus.toPersistedEditMessageStatus(): PersistedEditMessageStatus = when (this) {
    is EditMessageStatus.Ok -> PersistedEditMessageStatus.Ok
    is EditMessageStatus.Error -> PersistedEditMessageStatus.Error(
        message, code, reason, modelName, modelProviderName
    )

    is EditMessageStatus.Filtered -> PersistedEditMessageStatus.Filtered(message)
    is EditMessageStatus.Cancelled -> PersistedEditMessageStatus.Cancelled(message)
}

@Suppress("unused")
fun EditMessageContent.toPersistedEditMessageContent(): PersistedEditMessageContent = when (this) {
    is EditMessageContent.Markdown -> PersistedEditMessageContent.Markdown(text)
    is EditMessageContent.FileReference -> PersistedEditMessageContent.FileReference(basename, uri)
}

private val GSON = GsonBuilder().create()

@Suppress("unused")
fun PersistedEditMessageStatus.serialize(): String {
    // Optional fields are added only when non-null, so an absent field leaves no key; for example,
    // Cancelled(null) serializes to {"type":"CANCELLED"}.
    val map = mutableMapOf<String, String?>()
    when (this) {
        is PersistedEditMessageStatus.Ok -> {
            map["type"] = "OK"
        }

        is PersistedEditMessageStatus.Error -> {
            map["type"] = "ERROR"
            map["message"] = message
            // The code is written as a string, for example 429 becomes "429", and the reader
            // parses it back with toInt.
            code?.let { map["code"] = it.toString() }
            reason?.let { map["reason"] = it }
            modelName?.let { map["modelName"] = it }
            modelProviderName?.let { map["modelProviderName"] = it }
        }

        is PersistedEditMessageStatus.Filtered -> {
            map["type"] = "FILTERED"
            map["message"] = message
        }

        is PersistedEditMessageStatus.Cancelled -> {
            map["type"] = "CANCELLED"
            message?.let { map["message"] = it }
        }

    }
    return GSON.toJson(map)
}

@Suppress("unused")
fun String.deserializeToPersistedEditMessageStatus(): PersistedEditMessageStatus? {
    // There is no try/catch here, unlike the model information reader, so malformed JSON or a
    // non-numeric "code" throws out of this function.
    val statusMap = GSON.fromJson(this, JsonObject::class.java)
    // A missing "type" key returns null, and the else branch below does the same for an
    // unrecognised type name.
    val typeName = statusMap.get("type")?.asString ?: return null
    // Error and Filtered fall back to an empty message when the key is absent, while Cancelled
    // keeps null, which matches what serialize writes for each variant.
    return when (typeName) {
        "OK" -> PersistedEditMessageStatus.Ok
        "ERROR" -> PersistedEditMessageStatus.Error(
            message = statusMap.get("message")?.asString ?: "",
            code = statusMap.get("code")?.asString?.toInt(),
            reason = statusMap.get("reason")?.asString,
            modelName = statusMap.get("modelName")?.asString,
            modelProviderName = statusMap.get("modelProviderName")?.asString
        )

        "FILTERED" -> PersistedEditMessageStatus.Filtered(statusMap.get("message")?.asString ?: "")
        "CANCELLED" -> PersistedEditMessageStatus.Cancelled(statusMap.get("message")?.asString)
        else -> null
    }
}

@Suppress("unused")
fun List<PersistedEditMessageContent>.serialize(): String {
    // Each entry is flattened to a string map by serializeToMap, and the list is written as a JSON
    // array of those objects.
    val jsonList = map { content -> content.serializeToMap() }
    return GSON.toJson(jsonList)
}

@Suppress("unused")
fun String.deserializeToPersistedEditMessageContents(): List<PersistedEditMessageContent> {
    val array = GSON.fromJson(this, JsonArray::class.java)
    // Entries with an unknown type, or FILE_REFERENCE entries lacking basename or uri, map to null
    // and are removed by filterNotNull. For example, an array of three entries with one unknown
    // type yields two contents.
    return array.map {
        val contentMap = it.asJsonObject
        val type = contentMap.get("type")?.asString
        when (type) {
            "MARKDOWN" -> PersistedEditMessageContent.Markdown(contentMap.get("text")?.asString ?: "")
            "FILE_REFERENCE" -> if (contentMap.get("basename") != null && contentMap.get("uri") != null) {
                PersistedEditMessageContent.FileReference(
                    basename = contentMap.get("basename").asString,
                    uri = contentMap.get("uri").asString
                )
            } else null

            else -> null
        }
    }.filterNotNull()
}

@Suppress("unused")
fun ModelInformation?.serialize(): String? {
    // A null receiver gives null rather than a JSON string.
    val info = this ?: return null
    val map = mutableMapOf<String, String?>()
    // All three keys are put in even when null, but a default Gson instance omits null values, so
    // they do not appear in the output.
    map["modelName"] = info.modelName
    map["modelProviderName"] = info.modelProviderName
    map["modelBillingMultiplier"] = info.modelBillingMultiplier
    return GSON.toJson(map)
}

@Suppress("unused")
fun String?.deserializeToPersistedEditModelInformation(): ModelInformation? {
    // Null or blank input returns null without parsing, and any parse failure below also yields
    // null through the catch.
    if (this == null || this.isBlank()) return null
    return try {
        val map = GSON.fromJson(this, JsonObject::class.java)
        ModelInformation(
            modelName = map.get("modelName")?.asString,
            modelProviderName = map.get("modelProviderName")?.asString,
            modelBillingMultiplier = map.get("modelBillingMultiplier")?.asString,
        )
    } catch (e: Exception) {
        null
    }
}

/**
 * The keys written here are the same ones deserializeToPersistedEditMessageContents reads back.
 */
private fun PersistedEditMessageContent.serializeToMap(): Map<String, String?> {
    val map = mutableMapOf<String, String?>()
    when (this) {
        is PersistedEditMessageContent.Markdown -> {
            map["type"] = "MARKDOWN"
            map["text"] = text
        }

        is PersistedEditMessageContent.FileReference -> {
            map["type"] = "FILE_REFERENCE"
            map["basename"] = basename
            map["uri"] = uri
        }
    }
    return map
}
