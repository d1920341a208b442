/*
 * Stores one position inside a file reference as a line and character.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedFileReferencePosition(
    val line: Int,
    val character: Int,
)
