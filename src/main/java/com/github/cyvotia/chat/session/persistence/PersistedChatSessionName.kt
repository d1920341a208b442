/*
 * Session name paired with its source; both are var, so equality and hashCode change after
 * reassignment.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedChatSessionName(
    var value: String,
    var source: PersistedChatSessionNameSource,
)
