/*
 * Handles build.gradle files. The parser is created once, together with the object. Its helpers
 * first pull the body of each dependencies block out of the text, then pull quoted coordinates out
 * of each body, and both return lazy sequences.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

internal object BuildGradle : BuildFile {
    override val filename: String = "build.gradle"
    override val parser: BuildFileParser = object : BuildFileParser {
        private val DEPENDENCIES = "DEPENDENCIES"
        // Captures the body up to the first closing brace, so a block that holds nested braces is
        // cut short at the inner one.
        private val DEPENDENCIES_REGEX = """dependencies\s*\{(?<$DEPENDENCIES>[^}]*)\s*}""".toRegex()
        private val DEPENDENCY = "DEPENDENCY"
        private val VERSION = "VERSION"
        // Matches a quoted group:artifact with an optional version. For 'g:a:1.0' the lazy parts
        // stop at g:a and VERSION gets 1.0. For 'g:a' VERSION is null.
        private val DEPENDENCY_REGEX = """['"](?<$DEPENDENCY>\S+?:\S+?)(?::(?<$VERSION>\S+))?['"]""".toRegex()

        override fun parseLibraries(file: ProjectFile): ProjectLibraries {
            return ProjectLibraries()
        }

        private fun getDependenciesBlocks(fileContents: String) = DEPENDENCIES_REGEX
            .findAll(fileContents)
            .map { it.groups[DEPENDENCIES]?.value }
            .filterNotNull()

        private fun getDependencies(dependenciesBlock: String) = DEPENDENCY_REGEX
            .findAll(dependenciesBlock)
            .map {
                val dependency = it.groups[DEPENDENCY]?.value?.trim()
                val version = it.groups[VERSION]?.value?.trim()
                dependency to version
            }
    }
}
