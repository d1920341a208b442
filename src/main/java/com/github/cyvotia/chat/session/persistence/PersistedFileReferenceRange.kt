/*
 * Pairs a start position and an end position to bound a file reference.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedFileReferenceRange(
    val start: PersistedFileReferencePosition,
    val end: PersistedFileReferencePosition
)
