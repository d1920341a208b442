/*
 * Stored reference to a file by URI, optionally with a range and its original content.
 */
package com.github.cyvotia.agent.edit.session.persistence

sealed interface PersistedEditReference {
    data class File(
        val uri: String,
        val range: PersistedFileEditReferenceRange? = null,
        val originalContent: String? = null,
    ) : PersistedEditReference
}
