/*
 * Immutable follow-up entry pairing an id and type with message text.
 */
package com.github.cyvotia.chat.message

data class ChatFollowUp(
    val id: String,
    val type: String,
    val message: String,
)
