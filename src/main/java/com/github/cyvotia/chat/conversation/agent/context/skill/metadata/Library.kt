/*
 * Holds a library name with an optional version, which defaults to null.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

data class Library(
    val name: String,
    val version: String? = null,
)
