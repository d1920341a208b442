package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

/**
 * Build tool corresponding to project artifacts (files within the project).
 */
data class BuildTool(
    val name: String,
    val version: String? = null
)
