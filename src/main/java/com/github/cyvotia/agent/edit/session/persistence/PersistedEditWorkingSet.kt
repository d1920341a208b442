/*
 * Converts edit references to a persisted form and stores lists of them as a JSON string using
 * Gson. On save, each EditReference becomes a PersistedEditReference, then a nested map with a
 * "type" tag, then JSON. On load, the JSON array is parsed by hand back into persisted references,
 * and toEditReference turns them into domain objects again. One Gson instance is used for both
 * directions.
 */
package com.github.cyvotia.agent.edit.session.persistence

import com.github.cyvotia.agent.edit.message.workingSet.EditReference
import com.github.cyvotia.agent.edit.message.workingSet.FileEditReference
import com.github.cyvotia.agent.edit.message.workingSet.FileEditReferencePosition
import com.github.cyvotia.agent.edit.message.workingSet.FileEditReferenceRange
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject

private val GSON: Gson = GsonBuilder().create()

/**
 * Building maps first lets the JSON carry an explicit "type" tag, which the reader below needs.
 */
fun List<PersistedEditReference>.serialize(): String =
    GSON.toJson(map(PersistedEditReference::toSerializableMap))

/**
 * Entries whose "type" is missing or not "FILE" are dropped. For example,
 * [{"type":"FILE","uri":"a"},{"type":"X"}] yields one File with a null range and null
 * originalContent.
 */
fun String.deserializeToPersistedEditReferences(): List<PersistedEditReference> =
    GSON.fromJson(this, JsonArray::class.java).mapNotNull { el ->
        val obj = el.asJsonObject
        when (obj["type"]?.asString) {
            "FILE" -> {
                PersistedEditReference.File(
                    uri = obj["uri"]?.asString.orEmpty(),
                    range = obj["range"]?.asJsonObject?.toPersistedFileEditReferenceRange(),
                    originalContent = obj["originalContent"]?.asString
                )
            }

            else -> null
        }
    }

/**
 * Both keys are required, and a missing one makes the read throw.
 */
private fun JsonObject.toPersistedFileEditReferencePosition() = PersistedFileEditReferencePosition(
    line = this["line"].asInt,
    character = this["character"].asInt,
)

private fun JsonObject.toPersistedFileEditReferenceRange() = PersistedFileEditReferenceRange(
    start = this["start"].asJsonObject.toPersistedFileEditReferencePosition(),
    end = this["end"].asJsonObject.toPersistedFileEditReferencePosition()
)

private fun PersistedFileEditReferencePosition.toMap(): Map<String, Any> = mapOf(
    "line" to line,
    "character" to character
)

private fun PersistedFileEditReferenceRange.toMap(): Map<String, Any> = mapOf(
    "start" to start.toMap(),
    "end" to end.toMap()
)

/**
 * A null range or originalContent leaves its key out. The reader turns an absent key back into
 * null, so both survive a round trip.
 */
private fun PersistedEditReference.toSerializableMap(): Map<String, Any?> = when (this) {
    is PersistedEditReference.File -> buildMap {
        put("type", "FILE")
        put("uri", uri)
        range?.let { put("range", it.toMap()) }
        originalContent?.let { put("originalContent", it) }
    }
}

fun EditReference.toPersistedEditReference(): PersistedEditReference = when (this) {
    is FileEditReference -> PersistedEditReference.File(
        uri = uri,
        range = range?.toPersistedFileEditReferenceRange(),
        originalContent = originalContent
    )
}

fun FileEditReferenceRange.toPersistedFileEditReferenceRange() = PersistedFileEditReferenceRange(
    start = start.toPersistedFileEditReferencePosition(),
    end = end.toPersistedFileEditReferencePosition()
)

fun FileEditReferencePosition.toPersistedFileEditReferencePosition() = PersistedFileEditReferencePosition(
    line = line,
    character = character
)

/**
 * This reverses toPersistedEditReference field by field, including the optional range.
 */
fun PersistedEditReference.toEditReference(): EditReference = when (this) {
    is PersistedEditReference.File -> FileEditReference(
        uri = uri,
        range = range?.toFileEditReferenceRange(),
        originalContent = originalContent
    )
}

fun PersistedFileEditReferenceRange.toFileEditReferenceRange() = FileEditReferenceRange(
    start = start.toFileEditReferencePosition(),
    end = end.toFileEditReferencePosition()
)

fun PersistedFileEditReferencePosition.toFileEditReferencePosition() = FileEditReferencePosition(
    line = line,
    character = character
)
