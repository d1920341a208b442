package com.github.cyvotia.agent.edit.session.persistence

/**
 * Sealed interface for persisted edit message content.
 */
sealed interface PersistedEditMessageContent {
    /**
     * Markdown content
     */
    data class Markdown(
        val text: String
    ) : PersistedEditMessageContent

    /**
     * File reference content
     */
    data class FileReference(
        val basename: String,
        val uri: String
    ) : PersistedEditMessageContent
}
