package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

/**
 * Represents the Programming Language information.
 */
data class Language(
    /**
     * The Language Server Protocol ID.
     */
    val id: String,
    /**
     * The name of the Language.
     */
    val name: String,
    /**
     * The version of the Programming Language, e.g. 1.8 for Java.
     */
    val version: String? = null,
)
