package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTool
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTools
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.ProjectLanguages

/**
 * Aggregated metadata for a directory or project (where the directory is the project root).
 *
 * * [languages] - Aggregated languages for the directory or project.
 * * [buildTools] - Aggregated build tools for the directory or project.
 */
data class AggregateMetadata(
    val type: AggregateMetadataType = AggregateMetadataType.DIRECTORY,
    val languages: ProjectLanguages = ProjectLanguages(),
    val buildTools: ProjectBuildTools = ProjectBuildTools(),
) {
    fun addLanguages(languages: ProjectLanguages) = apply { this.languages.addAll(languages) }
    fun addBuildTools(buildTools: Set<ProjectBuildTool>) = apply { this.buildTools.addAll(buildTools) }

    companion object {
        /**
         * Create aggregate directory metadata. This collects the languages and
         * build tools of the directory and all of its sub directories (recursively).
         */
        fun forDirectory(directory: DirectoryMetadata): AggregateMetadata {
            val aggregate = AggregateMetadata(type = AggregateMetadataType.DIRECTORY)
            // Explicit stack walk: nesting depth does not grow the call stack. Visiting order does
            // not matter, because results are merged into sets.
            val stack = Stack(directory)

            while (stack.isNotEmpty()) {
                stack.pop()?.let {
                    aggregate.addLanguages(it.languages)
                    aggregate.addBuildTools(it.buildTools)
                    // Nested project roots are walked too, so a directory aggregate covers
                    // everything below it.
                    it.subDirectories.forEach { child -> stack.push(child) }
                }
            }

            return aggregate
        }

        /**
         * Create aggregate project metadata. This starts from the project's own
         * languages and build tools and adds the languages of all sub directories
         * (recursively), skipping nested project roots and everything below them.
         */
        fun forProject(project: DirectoryMetadata): AggregateMetadata {
            // Only languages are added from sub directories below, so buildTools holds just the
            // project's own build tools.
            val aggregate = AggregateMetadata(
                type = AggregateMetadataType.PROJECT,
                languages = ProjectLanguages().apply { addAll(project.languages) },
                buildTools = project.buildTools
            )
            // The project's own languages and build tools are already included, so
            // only sub directories are visited. Nested projects are not included.
            val stack = Stack(*project.subDirectories.toTypedArray())

            while (stack.isNotEmpty()) {
                stack.pop()?.let {
                    // A nested project root is skipped and its children are never pushed, so its
                    // whole subtree is left out.
                    if (!it.isProjectRoot()) {
                        aggregate.addLanguages(it.languages)
                        it.subDirectories.forEach { child -> stack.push(child) }
                    }
                }
            }

            return aggregate
        }
    }
}
