/*
 * Handles build.gradle.kts files. The parser is a getter, so every read of parser builds a new
 * parser object and compiles its regexes again. Its helpers find each dependencies block, then the
 * coordinates written as a double-quoted string inside parentheses. They yield lazy name and
 * version pairs.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

internal object BuildGradleKts : BuildFile {
    override val filename: String = "build.gradle.kts"
    override val parser: BuildFileParser
        get() = object : BuildFileParser {
            private val DEPENDENCIES = "DEPENDENCIES"
            // The body ends at the first closing brace, so a block with nested braces is cut
            // short.
            private val DEPENDENCIES_REGEX = """dependencies\s*\{(?<$DEPENDENCIES>[^}]*)}""".toRegex()
            private val DEPENDENCY = "DEPENDENCY"
            private val VERSION = "VERSION"
            // Only the form ("g:a:v") placed directly inside parentheses matches. The version
            // takes the greedy rest, so ("g:a:v:c") gives g:a and v:c.
            private val DEPENDENCY_REGEX = """\("(?<$DEPENDENCY>\S+?:\S+?)(?::(?<$VERSION>\S+))?"\)""".toRegex()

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
