/*
 * Line and character of a position, saved as plain JSON integers.
 */
package com.github.cyvotia.agent.edit.session.persistence

data class PersistedFileEditReferencePosition(
    val line: Int,
    val character: Int,
)
