/*
 * Holds a persisted reference to a URI, optionally narrowed to a range.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedFileReference(
    val uri: String,
    val range: PersistedFileReferenceRange? = null,
) : PersistedReference
