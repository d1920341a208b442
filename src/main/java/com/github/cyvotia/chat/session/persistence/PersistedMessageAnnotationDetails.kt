/*
 * Four nullable text fields that default to an empty string rather than null, so fields left unset
 * read as empty.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedMessageAnnotationDetails(
    val type: String? = "",
    val description: String? = "",
    val uiType: String? = "",
    val uiDescription: String? = ""
)
