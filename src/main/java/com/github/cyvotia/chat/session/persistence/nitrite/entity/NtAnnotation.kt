/*
 * Annotation record with nullable fields, where details and citations are optional nested objects
 * that default to null.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

data class NtAnnotation(
    var type: String?,
    var id: Int?,
    var startOffset: Int?,
    var stopOffset: Int?,
    var details: NtAnnotationDetails? = null,
    var citations: NtAnnotationCitations? = null,
)
