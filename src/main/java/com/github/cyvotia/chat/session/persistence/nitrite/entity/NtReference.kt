/*
 * Defines the stored form of chat references and converts it to and from the persisted model.
 * Writing picks the subclass by the model's runtime type. Reading picks by the stored type string
 * and also requires the instance to be the matching subclass. The companion's Jackson module binds
 * the base type to the custom serializer and deserializer, so stored documents round-trip through
 * JSON.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.PersistedFileReference
import com.github.cyvotia.chat.session.persistence.PersistedFileReferencePosition
import com.github.cyvotia.chat.session.persistence.PersistedFileReferenceRange
import com.github.cyvotia.chat.session.persistence.PersistedReference
import com.github.cyvotia.chat.session.persistence.PersistedWebSearchReference

import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.databind.module.SimpleModule

sealed class NtReference {
    /**
     * This discriminator is read by the reverse mapping and by the serializer, and it decides
     * which branch applies.
     */
    var type: String? = null

    companion object {
        /** Jackson module that (de)serializes references with the custom serializer and deserializer. */
        val jacksonModule: Module = SimpleModule().apply {
            addSerializer(
                NtReference::class.java,
                NtReferenceJacksonSerializer(),
            )
            addDeserializer(
                NtReference::class.java,
                NtFileReferenceJacksonDeserializer(),
            )
        }
    }
}

internal fun PersistedReference.toNtReference(): NtReference = when (this) {
    is PersistedWebSearchReference -> {
        NtWebSearchReference().also {
            it.url = this.url
        }
    }

    is PersistedFileReference -> {
        NtFileReference().also {
            it.uri = this.uri
            it.range = this.range?.let { range ->
                NtFileReferenceRange(
                    NtFileReferencePosition(range.start.line, range.start.character),
                    NtFileReferencePosition(range.end.line, range.end.character),
                )
            }
        }
    }
}

/**
 * A "file" type on a web-search instance, a "web_search" type on a file instance, or any unknown
 * type yields null.
 */
internal fun NtReference.toPersistedReference(): PersistedReference? {
    return when (this.type) {
    "web_search" -> if (this !is NtWebSearchReference) {
        null
    } else {
        // A missing url makes the whole function return null.
        PersistedWebSearchReference(this.url ?: return null)
    }

    "file" -> if (this !is NtFileReference) {
        null
    } else {
        PersistedFileReference(
            uri = this.uri ?: return null,
            range = this.range?.let { range ->
                PersistedFileReferenceRange(
                    start = PersistedFileReferencePosition(
                        line = range.start?.line ?: return@let null,
                        character = range.start?.character ?: return@let null,
                    ),
                    end = PersistedFileReferencePosition(
                        line = range.end?.line ?: return@let null,
                        character = range.end?.character ?: return@let null,
                    ),
                )
            }
        )
    }

    else -> null
}
}
