package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

/**
 * Service that provides metadata about the current IDE project.
 *
 * The metadata covers:
 * - Primary programming language and version
 * - Build tools
 * - Libraries
 */
sealed interface ProjectMetadataService {
    /**
     * Gets the metadata for the current project.
     *
     * @return A [ProjectMetadata] object containing information about the project,
     *         or null if the project metadata cannot be determined.
     */
    fun getProjectMetadata(): ProjectMetadata?
}
