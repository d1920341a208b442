/*
 * Handles Gemfile files. The parser's helper scans the whole text for gem declarations and yields
 * lazy pairs made of the gem name and an optional exact version.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

internal object Gemfile : BuildFile {
    override val filename: String = "Gemfile"
    override val parser: BuildFileParser = object : BuildFileParser {
        private val GEM = "GEM"
        private val VERSION = "VERSION"
        // For gem 'a', '= 1.0' the result is a and 1.0. A constraint that doesn't start with =,
        // such as '~> 1.0', fails the optional group, so VERSION stays null.
        private val REGEX = """gem\s*['"](?<$GEM>\S+)['"](?:\s*,\s*['"]\s*=\s*(?<$VERSION>\S+)['"])?""".toRegex()

        override fun parseLibraries(file: ProjectFile): ProjectLibraries {
            return ProjectLibraries()
        }

        private fun getGems(fileContents: String) = REGEX
            .findAll(fileContents)
            .map {
                val gem = it.groups[GEM]?.value?.trim()
                val version = it.groups[VERSION]?.value?.trim()
                gem to version
            }
    }
}
