/*
 * Keeps, per project, the original and updated text of each file with a pending diff, keyed by
 * file path, and persists that map through the platform state store. When a block is accepted or
 * discarded, the stored original or updated text is patched so it keeps matching the file. On
 * restore, each stored path is looked up on the event thread. If the open document still matches
 * the updated text, the document is reset to the original and the diff is shown again. Otherwise
 * the entry is flagged invalid and the callback runs.
 */
package com.github.cyvotia.diff

import com.github.cyvotia.platform.utils.FileUtil
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application

@Service(Service.Level.PROJECT)
@State(
    name = "CopilotDiffPersistence",
    storages = [Storage("copilotDiffState.xml")]
)
class DiffPersistenceService(private val project: Project) : PersistentStateComponent<DiffPersistenceState> {
    private val log = GitHubLogger(DiffPersistenceService::class.java)
    /**
     * loadState replaces this object wholesale; every method below reads and changes its
     * pendingDiffs map.
     */
    private var state = DiffPersistenceState()

    override fun getState(): DiffPersistenceState = state

    override fun loadState(state: DiffPersistenceState) {
        this.state = state
    }

    /**
     * Overwrites any earlier entry for the same path.
     */
    fun savePendingDiff(filePath: String, originalContent: String, updatedContent: String) {
        state.pendingDiffs[filePath] = PendingDiffInfo(
            filePath = filePath,
            originalContent = originalContent,
            updatedContent = updatedContent
        )
    }

    /**
     * This is used for keeping original content synced with the file content after a diff block is accepted.
     */
    fun updatePendingDiffAfterAccept(
        filePath: String,
        diffBlock: DiffBlock,
        otherDiffBlocks: List<DiffBlock>
    ) {
        // Files without a stored entry are ignored.
        val diffInfo = state.pendingDiffs[filePath] ?: return

        // The block's line is shifted by each earlier block, by its deleted count minus its added
        // count. Example: startLine 10 with one earlier block of 3 added and 1 deleted gives 10 -
        // 3 + 1 = 8.
        diffInfo.originalContent = applyToContentAfterAccept(
            diffBlock,
            diffInfo.originalContent,
            adjustedStartLine = diffBlock.startLine + otherDiffBlocks.filter { it.startLine < diffBlock.startLine }
                .sumOf { -it.addedLines.size + it.deletedLines.size }
        )
    }

    /**
     * This is used for keeping updated content synced with the file content after a diff block is discarded.
     */
    fun updatePendingDiffAfterDiscard(
        filePath: String,
        diffBlock: DiffBlock,
    ) {
        val diffInfo = state.pendingDiffs[filePath] ?: return

        diffInfo.updatedContent = applyToContentAfterDiscard(diffBlock, diffInfo.updatedContent)
    }

    /**
     * This is used for keeping original content synced with the file content after a diff block is accepted.
     */
    private fun applyToContentAfterAccept(diffBlock: DiffBlock, originalContent: String, adjustedStartLine: Int): String {
        // lines() splits on any line break, and the join uses only \n, so CRLF text comes back
        // with LF.
        val lines = originalContent.lines().toMutableList()
        val addedLines = diffBlock.addedLines
        val deletedLines = diffBlock.deletedLines

        // Pads with empty lines so the start index is a valid position.
        while (adjustedStartLine > lines.size) {
            lines.add("")
        }

        if (deletedLines.isNotEmpty()) {
            // Capped by what remains after the start, so a block running past the end removes only
            // the tail.
            val linesToRemove = minOf(deletedLines.size, lines.size - adjustedStartLine)
            for (i in 0 until linesToRemove) {
                // Removing at the same index deletes consecutive lines, because later lines shift
                // down each time.
                lines.removeAt(adjustedStartLine)
            }
        }

        addedLines.forEachIndexed { index, line ->
            val position = adjustedStartLine + index
            // Lines go in one after another from the start; a position past the end falls back to
            // appending.
            if (position <= lines.size) {
                lines.add(position, line)
            } else {
                lines.add(line)
            }
        }

        return lines.joinToString("\n")
    }

    /**
     * This is used for keeping updated content synced with the file content after a diff block is discarded.
     */
    private fun applyToContentAfterDiscard(diffBlock: DiffBlock, updatedContent: String): String {
        val lines = updatedContent.lines().toMutableList()
        val addedLines = diffBlock.addedLines
        val deletedLines = diffBlock.deletedLines
        val startLine = diffBlock.startLine

        // A block starting beyond the content leaves it unchanged, rather than padding as the
        // accept path does.
        if (startLine >= lines.size) {
            return updatedContent
        }

        if (addedLines.isNotEmpty()) {
            // Takes the block's added lines out of the updated text, capped at the lines that
            // remain.
            val linesToRemove = minOf(addedLines.size, lines.size - startLine)
            for (i in 0 until linesToRemove) {
                if (startLine < lines.size) {
                    lines.removeAt(startLine)
                }
            }
        }

        deletedLines.forEachIndexed { index, line ->
            val position = startLine + index
            if (position <= lines.size) {
                lines.add(position, line)
            } else {
                lines.add(line)
            }
        }

        return lines.joinToString("\n")
    }

    private fun markFileInvalid(filePath: String) {
        // Only an existing entry is flagged; unknown paths are ignored.
        state.pendingDiffs[filePath]?.isInvalid = true
    }

    fun isFileInvalid(filePath: String): Boolean {
        // Unknown paths count as valid.
        return state.pendingDiffs[filePath]?.isInvalid ?: false
    }

    fun removePendingDiff(filePath: String) {
        state.pendingDiffs.remove(filePath)
    }

    private fun getPendingDiff(): List<PendingDiffInfo> {
        // Returns a copy, so later map changes don't alter the list being restored.
        return state.pendingDiffs.values.toList()
    }

    private fun restorePersistedDiffForFile(
        file: VirtualFile,
        onFinish: (VirtualFile) -> Unit = {}
    ) {
        val diffService = DiffService.getInstance(this.project)
        // Files with no saved entry are skipped without calling onFinish.
        val diffInfo = state.pendingDiffs[file.path] ?: return
        // Each session controller restores; a diff an earlier one restored is already shown.
        if (diffService.hasPendingDiff(file)) return

        // An entry already marked invalid only triggers the callback and is not shown again.
        if (diffInfo.isInvalid) {
            onFinish(file)
            return
        }

        val fileEditorManager = FileEditorManager.getInstance(this.project)
        // Without an open editor for the file, nothing is restored and onFinish is not called.
        val editor = FileUtil.getEditorForFile(this.project, file, fileEditorManager) ?: return
        val document = editor.document

        val currentContent = document.text
        // Restoring needs the document to still hold the updated text, compared without blank
        // lines and trailing whitespace.
        if (compareContentsIgnoringWhitespace(diffInfo.updatedContent, currentContent)) {
            // The original text is written back under a write action, so the diff can be shown as
            // original versus updated. Read-only is lifted first because a read-only document
            // rejects edits.
            application.invokeAndWait {
                application.runWriteAction {
                    document.setReadOnly(false)
                    document.setText(diffInfo.originalContent)
                }
            }

            diffService.showDiff(
                file = file,
                updatedContent = diffInfo.updatedContent,
                originalContent = diffInfo.originalContent
            )
        } else {
            log.warn("Cannot restore diff for ${file.path} because the content has changed since it was saved. " +
                    "Current content length: ${currentContent.length}, " +
                    "original content length: ${diffInfo.updatedContent.length}")
            // The entry is kept but flagged, so later restores go straight to onFinish.
            markFileInvalid(file.path)
            onFinish(file)
        }
    }

    fun restorePersistedDiffs(onFinish: (VirtualFile) -> Unit = {}) {
        // Entries are copied before handing off to the event thread.
        val diffInfoToRestore = ArrayList<PendingDiffInfo>(this.getPendingDiff())

        if (diffInfoToRestore.isNotEmpty()) {
            // The work runs on the event thread, so this method can return before any diff is
            // restored.
            runInEdt {
                // Paths no longer found on the local file system are skipped silently.
                diffInfoToRestore.forEach { diffInfo ->
                    LocalFileSystem.getInstance().findFileByPath(diffInfo.filePath)?.let { file ->
                        restorePersistedDiffForFile(file, onFinish)
                    }
                }
            }
        }
    }

    private fun compareContentsIgnoringWhitespace(content1: String, content2: String): Boolean {
        // Leading whitespace still counts. Example: "a  \n\nb" and "a\nb" compare equal.
        val normalize = { s: String ->
            s.lines()
                .filter { it.isNotBlank() }
                .joinToString("\n") { it.trimEnd() }
        }

        return normalize(content1) == normalize(content2)
    }

    companion object {
        /**
         * Returns the project-level instance of this service.
         */
        fun getInstance(project: Project): DiffPersistenceService = project.service()
    }
}
