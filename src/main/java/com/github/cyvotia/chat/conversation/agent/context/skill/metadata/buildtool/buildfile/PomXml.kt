/*
 * Registers pom.xml as a build file whose parser helpers narrow the XML text in three regex
 * passes. The first takes every <dependencies> element body. The second takes every <dependency>
 * body inside it. The third reads groupId, artifactId and version from each body into a
 * Dependency.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.buildfile

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.ProjectFile
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.library.ProjectLibraries

internal object PomXml : BuildFile {
    override val filename = "pom.xml"
    override val parser: BuildFileParser = object : BuildFileParser {
        private val DEPENDENCIES = "DEPENDENCIES"
        // The lazy .*? with DOT_MATCHES_ALL spans lines but stops at the first closing tag. So a
        // <dependencies> element under dependencyManagement and one at top level are separate
        // matches.
        private val DEPENDENCIES_BLOCK_REGEX = """<dependencies>(?<$DEPENDENCIES>.*?)</dependencies>""".toRegex(RegexOption.DOT_MATCHES_ALL)

        private val DEPENDENCY = "DEPENDENCY"
        private val DEPENDENCIES_REGEX = """<dependency>(?<$DEPENDENCY>.*?)</dependency>""".toRegex(RegexOption.DOT_MATCHES_ALL)

        private val GROUP = "GROUP"
        private val ARTIFACT = "ARTIFACT"
        private val VERSION = "VERSION"
        // Each . followed by \s* needs at least one character between tags, which a newline
        // satisfies. The tags must appear in groupId, artifactId, version order. For example,
        // junit/junit/4.13 on three indented lines matches, but a dependency with no <version>
        // element does not. The version itself may be empty.
        private val DEPENDENCY_REGEX = """<groupId>(?<$GROUP>\S+)</groupId>.\s*<artifactId>(?<$ARTIFACT>\S+)</artifactId>.\s*<version>(?<$VERSION>\S*)</version>""".toRegex(RegexOption.DOT_MATCHES_ALL)

        override fun parseLibraries(file: ProjectFile): ProjectLibraries {
            return ProjectLibraries()
        }

        private fun getDependenciesBlock(fileContents: String): Sequence<String> = DEPENDENCIES_BLOCK_REGEX.findAll(fileContents)
            .map { result -> result.groups[DEPENDENCIES]?.value }
            .filterNotNull()

        private fun getDependencies(dependenciesBlock: String): Sequence<String> = DEPENDENCIES_REGEX.findAll(dependenciesBlock)
            .map { result -> result.groups[DEPENDENCY]?.value }
            .filterNotNull()

        private fun getDependency(dependencies: String): Sequence<Dependency> = DEPENDENCY_REGEX.findAll(dependencies)
            .map { result ->
                val group = result.groups[GROUP]?.value?.trim()
                val artifact = result.groups[ARTIFACT]?.value?.trim()
                val version = result.groups[VERSION]?.value?.trim()
                Dependency(group, artifact, version)
            }
    }
}
