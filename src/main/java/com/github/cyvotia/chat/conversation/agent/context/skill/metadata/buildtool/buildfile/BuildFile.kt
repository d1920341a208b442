/*
 * Each build-file kind pairs the filename it handles with the parser for it, and getLibraries
 * passes a project file straight to that kind's parser.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

/**
 * Sealed, so every implementation has to be declared in this package and module.
 */
sealed interface BuildFile {
    val filename: String
    val parser: BuildFileParser
}

internal fun BuildFile.getLibraries(file: ProjectFile): ProjectLibraries = parser.parseLibraries(file)
