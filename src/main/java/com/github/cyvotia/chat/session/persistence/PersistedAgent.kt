/*
 * Immutable agent record; only the avatar URL may be null.
 */
package com.github.cyvotia.chat.session.persistence

data class PersistedAgent(
    val slug: String,
    val name: String,
    val description: String,
    val avatarUrl: String?,
)
