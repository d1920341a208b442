/*
 * Models a scanned directory tree in which each node holds its own languages and build tools, a
 * parent link and its child nodes. forDirectory builds the tree from a starting directory and
 * fills each node through addContents. Lookups then walk the tree, either up through parents or
 * down through children. A node counts as a project root when it has at least one build tool.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTool
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.buildtool.ProjectBuildTools
import com.github.cyvotia.chat.conversation.agent.context.skill.metadata.language.ProjectLanguages

data class DirectoryMetadata(
    val directory: ProjectFile,
    val parent: DirectoryMetadata? = null,
    val languages: ProjectLanguages = ProjectLanguages(),
    val buildTools: MutableSet<ProjectBuildTool> = ProjectBuildTools(),
    val subDirectories: MutableList<DirectoryMetadata> = mutableListOf()
) {
    // Walks up the parent chain to the topmost directory.
    val rootDirectory: DirectoryMetadata
        get() {
            // Starting from the parent, or from this when there is none, makes a parentless node
            // its own root. For a chain c→b→a, rootDir moves from b to a, and the loop stops
            // because a has no parent.
            var rootDir = parent ?: this

            val stack = Stack<DirectoryMetadata>(*arrayOf(this@DirectoryMetadata))
            while (stack.isNotEmpty()) {
                stack.pop()?.let { meta ->
                    meta.parent?.let { parent ->
                        rootDir = parent
                        stack.push(parent)
                    }
                }
            }

            return rootDir
        }

    fun isProjectRoot(): Boolean {
        return buildTools.isNotEmpty()
    }

    /**
     * Only descendants are checked, depth first, and the search stops at the first one that has a
     * build tool. This node's own build tools are ignored.
     */
    val hasSubProjects: Boolean
        get() {
            val stack = Stack<DirectoryMetadata>(*arrayOf(this@DirectoryMetadata))

            while (stack.isNotEmpty()) {
                stack.pop()?.let { meta ->
                    meta.subDirectories.forEach { subDir ->
                        if (subDir.isProjectRoot()) return true

                        stack.push(subDir)
                    }
                }
            }

            return false
        }

    fun addSubDirectory(subDirectory: DirectoryMetadata): DirectoryMetadata {
        subDirectories.add(subDirectory)
        return this
    }

    /**
     * Searches from the topmost node rather than only this subtree. It matches the directory whose
     * path equals the file's parent path exactly, and returns null when no node matches.
     */
    fun getDirectoryByFile(file: ProjectFile): DirectoryMetadata? {
        val rootMeta = rootDirectory
        // When the file has no parent, the root is returned only if the file's path, with its name
        // removed, starts with the root's path.
        val fileDirPath = file.parent?.path
            ?: return rootMeta.takeIf { file.path.removeSuffix(file.name).startsWith(it.directory.path) }

        val stack = Stack<DirectoryMetadata>(*arrayOf(rootMeta))
        while (stack.isNotEmpty()) {
            stack.pop()?.let { meta ->
                if (meta.directory.path == fileDirPath) return@getDirectoryByFile meta

                meta.subDirectories.forEach(stack::push)
            }
        }

        return null
    }

    /**
     * Checks this node first, then each parent in turn, so a project root returns itself. Returns
     * null when no node up the chain has a build tool.
     */
    fun getClosestProjectRootDirectory(): DirectoryMetadata? {
        val stack = Stack<DirectoryMetadata>(*arrayOf(this))
        while (stack.isNotEmpty()) {
            stack.pop()?.let { meta ->
                if (meta.isProjectRoot()) return@getClosestProjectRootDirectory meta
                meta.parent?.let(stack::push)
            }
        }

        return null
    }

    fun getClosestProjectRootDirectoryToFile(file: ProjectFile): DirectoryMetadata? {
        return getDirectoryByFile(file)?.getClosestProjectRootDirectory()
    }

    override fun toString(): String {
        return "DirectoryMetadata(${directory.path})"
    }

    companion object {
        /**
         * Uses an explicit stack instead of recursion. Each popped node takes the contents found
         * directly in its directory and gets a child node, linked back through parent, for every
         * subdirectory.
         */
        fun forDirectory(directory: ProjectFile): DirectoryMetadata? {
            if (!directory.isDirectory) return null

            val rootDirMeta = DirectoryMetadata(directory)
            val stack = Stack<DirectoryMetadata>(*arrayOf(rootDirMeta))
            while (stack.isNotEmpty()) {
                stack.pop()?.let { dirMeta ->
                    dirMeta.addContents(dirMeta.directory.contents)
                    dirMeta.directory
                        .subDirectories
                        .forEach {
                            val subDirMeta = DirectoryMetadata(
                                directory = it,
                                parent = dirMeta
                            )
                            dirMeta.addSubDirectory(subDirMeta)

                            stack.push(subDirMeta)
                        }
                }
            }

            return rootDirMeta
        }
    }
}
