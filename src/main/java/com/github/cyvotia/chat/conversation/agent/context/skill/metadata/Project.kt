package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

/**
 * Represents a project in the IDE.
 */
interface Project {
    /**
     * The name of the project.
     */
    val name: String

    /**
     * The base directory of the project.
     */
    val baseDir: ProjectFile?

    /**
     * The currently selected file in the project.
     */
    val currentFile: ProjectFile?

    /**
     * Adds a listener for file changes in the project.
     * @param listener The listener to be notified of file changes.
     */
    fun addFileListener(listener: FileListener)
}
