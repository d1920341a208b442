package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

/**
 * Represents a file or directory in a project.
 */
interface ProjectFile {
    /**
     * The path to this file or directory.
     */
    val path: String

    /**
     * The simple name of this file or directory (without parent path).
     */
    val name: String

    /**
     * The file extension, or null if there is none.
     */
    val extension: String?

    /**
     * Whether this file system entry is a directory.
     */
    val isDirectory: Boolean

    /**
     * Whether this file is ignored.
     */
    val isIgnored: Boolean

    /**
     * The parent directory of this file, or null if there is none.
     */
    val parent: ProjectFile?

    /**
     * The child files and directories of this directory.
     */
    val children: List<ProjectFile>

    /**
     * The text content of the file.
     */
    fun read(): String
}
