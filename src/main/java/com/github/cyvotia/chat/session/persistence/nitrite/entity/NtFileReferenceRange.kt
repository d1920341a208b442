package com.github.cyvotia.chat.session.persistence.nitrite.entity

/**
 * Range in a file (start + end positions).
 */
data class NtFileReferenceRange(
    var start: NtFileReferencePosition? = null,
    var end: NtFileReferencePosition? = null,
)
