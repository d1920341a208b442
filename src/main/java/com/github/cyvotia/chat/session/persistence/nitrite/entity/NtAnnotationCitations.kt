/*
 * Citation fields of an annotation, each nullable and defaulting to null.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

data class NtAnnotationCitations(
    var ipType: String? = null,
    var url: String? = null,
    var license: String? = null,
    var snippet: String? = null,
)
