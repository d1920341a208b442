/*
 * Holds one lookup's language, build tools and libraries; lists default empty.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

data class ProjectMetadata(val language: Language, val buildTools: List<BuildTool> = emptyList(), val libraries: List<Library> = emptyList())
