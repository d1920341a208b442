/*
 * Stored chat session name, with its source kept as a plain string.
 */
package com.github.cyvotia.chat.session.persistence.nitrite.entity

data class NtChatSessionName(
    var name: String?,
    var source: String?
)
