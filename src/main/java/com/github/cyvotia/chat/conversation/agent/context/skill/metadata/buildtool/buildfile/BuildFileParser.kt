/*
 * This is the contract for turning one project file into the libraries it declares, and each
 * BuildFile kind supplies its own implementation.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

interface BuildFileParser {
    fun parseLibraries(file: ProjectFile): ProjectLibraries
}
