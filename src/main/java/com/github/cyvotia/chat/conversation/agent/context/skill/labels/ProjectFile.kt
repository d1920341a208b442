package com.github.cyvotia.chat.conversation.agent.context.skill.labels

/**
 * Represents a file within the project, providing its name, extension, directory status, and content.
 */
interface ProjectFile {
    /** The file name including extension (e.g., "App.kt"). */
    val name: String

    /** The file extension without the dot (e.g., "kt"), or `null` if absent. */
    val extension: String?

    /** Whether this is a directory (as opposed to a regular file). */
    val isDirectory: Boolean

    /**
     * Reads and returns the file content as a string.
     *
     * @return The file content, or an empty string if the content cannot be read.
     */
    fun read(): String
}
