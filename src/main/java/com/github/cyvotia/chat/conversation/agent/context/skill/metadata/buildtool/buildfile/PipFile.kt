/*
 * Registers Pipfile as a build file whose parser holds two text helpers. One picks out the bodies
 * of the [packages] and [dev-packages] sections. The other splits such a body into per-line
 * name/version pairs.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

internal object PipFile : BuildFile {
    override val filename = "Pipfile"
    override val parser: BuildFileParser = object : BuildFileParser {
        private val PACKAGES = "PACKAGES"
        // The body repeats non-empty lines, so it ends at the first blank line. The header must be
        // followed by \n, so a header ending in \r\n does not match.
        private val PACKAGES_REGEX = """\[(?:packages|dev-packages)]\n(?<$PACKAGES>(?:.+(?:\n|${'$'}))*)""".toRegex()

        private val NAME = "NAME"
        private val VERSION = "VERSION"
        // With MULTILINE, ^ and $ bind to each line. For example, requests = "==2.31.0" gives NAME
        // requests and VERSION ==2.31.0. In contrast, requests = "*" still matches but leaves
        // VERSION null, because the optional group cannot start with *.
        private val DEPENDENCY_REGEX = """^(?<$NAME>\S+)\s+=\s(?:['"](?<$VERSION>[^*]\S+)['"]${'$'})?""".toRegex(RegexOption.MULTILINE)

        override fun parseLibraries(file: ProjectFile): ProjectLibraries {
            return ProjectLibraries()
        }

        private fun getPackagesBlocks(fileContents: String): Sequence<String> = PACKAGES_REGEX.findAll(fileContents)
            .map { result -> result.groups[PACKAGES]?.value }
            .filterNotNull()

        private fun getDependencies(packagesBlock: String): Sequence<Pair<String?, String?>> = DEPENDENCY_REGEX.findAll(packagesBlock)
            .map { result ->
                val name = result.groups[NAME]?.value?.trim()
                val version = result.groups[VERSION]?.value?.trim()
                (name to version)
            }
    }
}
