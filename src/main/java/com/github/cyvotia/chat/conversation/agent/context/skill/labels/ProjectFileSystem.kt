package com.github.cyvotia.chat.conversation.agent.context.skill.labels

/**
 * Abstracts access to a project's file system.
 *
 * Implementations handle filtering (e.g., ignored files, exclusions) and
 * file enumeration.
 */
interface ProjectFileSystem {
    /**
     * Walks the project files, invoking [block] for each of them.
     *
     * Files excluded by the implementation's filtering rules (e.g., VCS-ignored,
     * index-excluded) are skipped.
     *
     * @param block Callback invoked for each project file.
     */
    fun walkProjectFiles(block: (ProjectFile) -> Unit = {})
}
