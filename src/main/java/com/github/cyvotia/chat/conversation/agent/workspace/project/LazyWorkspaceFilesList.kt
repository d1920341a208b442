package com.github.cyvotia.chat.conversation.agent.workspace.project

import com.github.cyvotia.chat.conversation.agent.workspace.WorkspaceFile
import com.github.cyvotia.platform.utils.fileStatusManager
import com.github.cyvotia.platform.utils.index
import com.github.cyvotia.platform.utils.isGitIgnored
import com.github.cyvotia.platform.utils.isIdeFile
import com.github.cyvotia.platform.utils.isIdeIgnored
import com.github.cyvotia.platform.utils.iterateFilesWithEarlyTermination
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/**
 * A list of the project's workspace files that are only materialized on first access.
 *
 * @property excludeGitignoredFiles Exclude gitignored files when indexing.
 * @property excludeIdeIgnoredFiles Exclude IDE ignored files when indexing.
 * @property project The project to scan files from.
 */
public class LazyWorkspaceFilesList(
    private val excludeGitignoredFiles: Boolean,
    private val excludeIdeIgnoredFiles: Boolean,
    private val project: Project
) : AbstractList<WorkspaceFile>() {
    /**
     * The maximum number of files to materialize before stopping the iteration.
     */
    private val maxFilesToMaterialize: Int = 25_000

    /**
     * Files are only materialized when the list is accessed.
     */
    private val materializedFiles by lazy {
        // The default lazy delegate is synchronized, so the scan runs once, even when size and get
        // are first called from different threads.
        val files = mutableListOf<WorkspaceFile>()

        project.iterateFilesWithEarlyTermination { file ->
            if (file.isNotExcluded(excludeGitignoredFiles, excludeIdeIgnoredFiles)) {
                files.add(file.toWorkspaceFile())
                // Only files that pass the exclusion checks count toward the cap, so the list
                // never holds more than 25,000 entries. Returning false ends the project iteration
                // early.
                if (files.size >= maxFilesToMaterialize) {
                    return@iterateFilesWithEarlyTermination false
                }
            }
            // Returning true continues the iteration, including after an excluded file.
            true
        }

        // The list is fixed after the first access. Files added or removed later are not
        // reflected.
        files
    }

    /**
     * Returns the size of the list.
     */
    public override val size: Int
        get() = materializedFiles.size

    /**
     * Returns the file at the given [index].
     */
    public override fun get(index: Int): WorkspaceFile =
        materializedFiles[index]

    /**
     * Returns true if the file is not excluded.
     *
     * @param excludeGitignoredFiles If true, exclude gitignored files.
     * @param excludeIdeIgnoredFiles If true, exclude IDE ignored files.
     */
    private fun VirtualFile.isNotExcluded(
        excludeGitignoredFiles: Boolean,
        excludeIdeIgnoredFiles: Boolean
    ): Boolean {
        // IDE files are always dropped, whatever the two exclusion flags say.
        if (isIdeFile) {
            return false
        }

        if (excludeGitignoredFiles && isGitIgnored(project.fileStatusManager)) {
            return false
        }

        if (excludeIdeIgnoredFiles && isIdeIgnored(project.index)) {
            return false
        }

        return true
    }

    /**
     * Returns a new [WorkspaceFile] from the [VirtualFile].
     */
    private fun VirtualFile.toWorkspaceFile(): WorkspaceFile =
        ProjectWorkspaceFile(this)
}
