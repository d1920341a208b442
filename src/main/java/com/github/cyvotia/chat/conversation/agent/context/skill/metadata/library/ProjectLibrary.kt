package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library

/**
 * Metadata describing a project library dependency.
 */
data class ProjectLibrary(
    /** Display name of the library or dependency. */
    val name: String,

    /** Resolved version string when known. */
    val version: String? = null,
)
