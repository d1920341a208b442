/*
 * Registers requirements.txt as a build file whose parser helper pulls pinned name==version pairs
 * from the file text.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

internal object RequirementsTxt : BuildFile {
    override val filename = "requirements.txt"
    override val parser: BuildFileParser = object : BuildFileParser {
        private val NAME = "NAME"
        private val VERSION = "VERSION"
        // Only exact == pins with no spaces around the operator match. For example,
        // requests==2.31.0 gives NAME requests and VERSION 2.31.0. By contrast, requests>=2.0 and
        // requests == 2.0 give no match.
        private val REGEX = """(?<$NAME>\S+)==(?<$VERSION>\S+)""".toRegex()

        override fun parseLibraries(file: ProjectFile): ProjectLibraries {
            return ProjectLibraries()
        }

        private fun getDependencies(fileContents: String): Sequence<Pair<String?, String?>> = REGEX.findAll(fileContents).map { result ->
                val name = result.groups[NAME]?.value?.trim()
                val version = result.groups[VERSION]?.value?.trim()
                (name to version)
            }
    }
}
