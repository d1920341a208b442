/*
 * Wraps an IntelliJ virtual file and its project as a ProjectFile. Path, name, extension and the
 * directory flag are copied once at construction, while parent and children are wrapped fresh on
 * each access with the same project. The file counts as ignored when any one of four checks
 * matches: VCS status, the project-file check, or the index's ignored or excluded lookups.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.metadata

import com.github.cyvotia.platform.utils.fileStatusManager
import com.github.cyvotia.platform.utils.index
import com.github.cyvotia.platform.utils.runReadAction
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectCoreUtil
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile

internal data class File(val virtualFile: VirtualFile, val project: Project) : ProjectFile {
    /**
     * These values are read when the object is built, so a later rename or move of the virtual
     * file is not reflected in them.
     */
    private val filePath: String = virtualFile.path
    private val fileName: String = virtualFile.name
    private val fileExtension: String? = virtualFile.extension
    private val fileIsDirectory: Boolean = virtualFile.isDirectory

    override val path: String get() = this.filePath

    override val name: String get() = this.fileName

    override val extension: String? get() = this.fileExtension

    override val isDirectory: Boolean
        get() = this.fileIsDirectory

    override val parent: File?
        get() = virtualFile.parent?.let { this.toFile(it) }

    override val children: List<ProjectFile>
        get() = runCatching {
            // A null children array or any exception gives an empty list.
            virtualFile.children?.map { this.toFile(it) } ?: emptyList()
        }.getOrDefault(emptyList())

    override val isIgnored: Boolean
        get() {
            val index = project.index
            val fileStatusManager = project.fileStatusManager
            val conditions = listOf<(VirtualFile) -> Boolean>(
                { fileStatusManager.getStatus(it) == FileStatus.IGNORED },
                { ProjectCoreUtil.isProjectOrWorkspaceFile(it) },
                {
                    runReadAction {
                        index.isUnderIgnored(it)
                    }
                },
                {
                    runReadAction {
                        index.isExcluded(it)
                    }
                },
            )
            // any() stops at the first true check, so the later checks run only when the earlier
            // ones are false.
            return conditions.any {
                it(this.virtualFile)
            }
        }

    override fun read(): String =
        runCatching {
            // Any exception while loading gives an empty string instead.
            VfsUtil.loadText(virtualFile)
        }.getOrDefault("")

    private fun toFile(file: VirtualFile): File {
        return File(file, this.project)
    }
}
