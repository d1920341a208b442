/*
 * Holds a citation's ipType, URL, license and snippet text, each defaulting to an empty string.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedMessageAnnotationCitations(
    val ipType: String = "",
    val url: String = "",
    val license: String = "",
    val snippet: String = ""
)
