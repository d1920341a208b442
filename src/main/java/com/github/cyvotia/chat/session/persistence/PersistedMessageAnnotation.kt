/*
 * Records a typed, numbered annotation over a start and stop offset, with optional details and
 * citations.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedMessageAnnotation(
    val type: String,
    val id: Int,
    val startOffset: Int,
    val stopOffset: Int,
    val details: PersistedMessageAnnotationDetails? = null,
    val citations: PersistedMessageAnnotationCitations? = null,
)
