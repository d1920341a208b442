/*
 * Start and end positions of a range, saved as nested JSON objects.
 */
package com.github.cyvotia.agent.edit.session.persistence

data class PersistedFileEditReferenceRange(
    val start: PersistedFileEditReferencePosition,
    val end: PersistedFileEditReferencePosition,
)
