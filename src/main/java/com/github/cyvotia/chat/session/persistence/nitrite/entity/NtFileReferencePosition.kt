package com.github.cyvotia.chat.session.persistence.nitrite.entity

/**
 * Position in a file (line + character indices).
 */
data class NtFileReferencePosition(
    var line: Int? = null,
    var character: Int? = null,
)
