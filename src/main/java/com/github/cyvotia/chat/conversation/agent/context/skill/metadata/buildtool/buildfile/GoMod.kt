/*
 * Handles go.mod files. The parser's helpers first take the body of each parenthesised require
 * block, then split that body into module and version pairs, and both return lazy sequences.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

internal object GoMod : BuildFile {
    override val filename: String = "go.mod"
    override val parser: BuildFileParser = object : BuildFileParser {
        private val REQUIRE = "REQUIRE"
        // Only the parenthesised form matches, so a one-line require with no parentheses gives no
        // block. A body ends at its first closing parenthesis.
        private val REQUIRE_REGEX = """require\s*\((?<$REQUIRE>[^)]*)\s*\)""".toRegex()
        private val MODULE = "MODULE"
        private val VERSION = "VERSION"
        // Pairs whitespace-separated tokens in order, with no regard for line breaks. A body of a
        // v1, then b v2 on the next line, gives (a, v1) and (b, v2).
        private val DEPENDENCY_REGEX = """\s*(?<$MODULE>\S+)\s*(?<$VERSION>\S+)""".toRegex()

        override fun parseLibraries(file: ProjectFile): ProjectLibraries {
            return ProjectLibraries()
        }

        private fun getRequireBlocks(fileContents: String) = REQUIRE_REGEX
            .findAll(fileContents)
            .map { it.groups[REQUIRE]?.value }
            .filterNotNull()

        private fun getDependencies(requireBlock: String) = DEPENDENCY_REGEX
            .findAll(requireBlock)
            .map {
                val module = it.groups[MODULE]?.value?.trim()
                val version = it.groups[VERSION]?.value?.trim()
                module to version
            }
    }
}
