package com.github.cyvotia.chat.conversation.agent.context.skill.labels

import com.github.cyvotia.platform.utils.fileStatusManager
import com.github.cyvotia.platform.utils.index
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.iterateFiles
import com.github.cyvotia.platform.utils.runReadAction
import com.intellij.openapi.project.ProjectCoreUtil
import com.intellij.openapi.roots.ProjectFileIndex
import com.intellij.openapi.vcs.FileStatus
import com.intellij.openapi.vcs.FileStatusManager
import com.intellij.openapi.vfs.VirtualFile

/**
 * Creates a [ProjectFileSystem] backed by the IntelliJ project file index.
 *
 * Filters out files that are VCS-ignored, marked as project/workspace files,
 * under an ignored directory, or excluded from the project model.
 *
 * @return A [ProjectFileSystem] that walks IntelliJ-indexed project files.
 */
internal fun ProjectFileSystem(): ProjectFileSystem {
    return object : ProjectFileSystem {
        /**
         * Project, index and status manager are looked up once per walk and shared by every
         * per-file check, not fetched for each file.
         */
        private fun notIgnoredFilter(): (VirtualFile) -> Boolean {
            val project = project
            val index = project.index
            val fileStatusManager = project.fileStatusManager

            // The checks stop at the first match, so the index queries inside read actions run
            // only for files that pass the VCS and project/workspace checks.
            return { !it.isIgnored(fileStatusManager, index) }
        }

        /**
         * A fresh filter is built for each walk, so it uses the project state at the time of that
         * walk.
         */
        override fun walkProjectFiles(block: (ProjectFile) -> Unit) =
            project.iterateFiles(notIgnoredFilter()) { file -> block(File(file)) }

        /**
         * Determines whether the given [VirtualFile] should be excluded
         * based on VCS status, project/workspace classification, or
         * project model index rules.
         */
        private fun VirtualFile.isIgnored(
            fileStatusManager: FileStatusManager,
            index: ProjectFileIndex
        ): Boolean = listOf<(VirtualFile) -> Boolean>(
            { fileStatusManager.getStatus(it) == FileStatus.IGNORED },
            { ProjectCoreUtil.isProjectOrWorkspaceFile(it) },
            { runReadAction { index.isUnderIgnored(it) } },
            { runReadAction { index.isExcluded(it) } },
        ).any { it(this) }
    }
}
