/*
 * Binds the filename Makefile to a BuildFile whose parser, for any file it is given, returns a
 * ProjectLibraries made by the no-argument constructor, without reading the file's contents at
 * all.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

internal object Makefile : BuildFile {
    override val filename: String = "Makefile"
    override val parser: BuildFileParser = object : BuildFileParser {
        override fun parseLibraries(file: ProjectFile): ProjectLibraries {
            return ProjectLibraries()
        }
    }
}
