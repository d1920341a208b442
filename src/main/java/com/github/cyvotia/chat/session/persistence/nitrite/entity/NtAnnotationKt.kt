/*
 * Maps message annotations, with their optional details and citations, between the persistence
 * model and the Nt entity classes. Writing copies every field unchanged. Reading returns null for
 * an annotation that lacks a type, an id or either offset, and it turns absent citation strings
 * into empty strings.
 */
@file:JvmName("NtAnnotationKt")

package com.github.cyvotia.chat.session.persistence.nitrite.entity

import com.github.cyvotia.chat.session.persistence.PersistedMessageAnnotation
import com.github.cyvotia.chat.session.persistence.PersistedMessageAnnotationCitations
import com.github.cyvotia.chat.session.persistence.PersistedMessageAnnotationDetails

/**
 * A null details or citations object stays null rather than becoming an empty nested record.
 */
fun PersistedMessageAnnotation.toNtAnnotation(): NtAnnotation {
    val details = details?.let {
        NtAnnotationDetails(
            type = it.type,
            description = it.description,
            uiType = it.uiType,
            uiDescription = it.uiDescription,
        )
    }
    val citations = citations?.let {
        NtAnnotationCitations(
            ipType = it.ipType,
            url = it.url,
            license = it.license,
            snippet = it.snippet,
        )
    }
    return NtAnnotation(
        type = this.type,
        id = this.id,
        startOffset = this.startOffset,
        stopOffset = this.stopOffset,
        details = details,
        citations = citations,
    )
}

/**
 * For example, an entity whose id is null returns null even when its type, offsets, details and
 * citations are all set.
 */
fun NtAnnotation.toPersistedAnnotation(): PersistedMessageAnnotation? {
    val type = type ?: return null
    val id = id ?: return null
    val startOffset = startOffset ?: return null
    val stopOffset = stopOffset ?: return null
    val details = details?.let {
        PersistedMessageAnnotationDetails(
            type = it.type,
            description = it.description,
            uiType = it.uiType,
            uiDescription = it.uiDescription,
        )
    }
    // Citation strings are defaulted with orEmpty, so a stored null url comes back as an empty
    // string, whereas the details fields above keep their nulls.
    val citations = citations?.let {
        PersistedMessageAnnotationCitations(
            ipType = it.ipType.orEmpty(),
            url = it.url.orEmpty(),
            license = it.license.orEmpty(),
            snippet = it.snippet.orEmpty(),
        )
    }
    return PersistedMessageAnnotation(
        type = type,
        id = id,
        startOffset = startOffset,
        stopOffset = stopOffset,
        details = details,
        citations = citations,
    )
}
