/*
 * Shows proposed content for a file in an IDE diff tab and keeps the file's document in step with
 * the choice to accept or discard it. showDiff writes the proposal straight into the document,
 * records the baseline and proposed text per file, and opens or refocuses a tab that compares the
 * baseline with the live document. acceptChanges rewrites the document to the recorded proposal
 * and discardChanges restores the baseline. Both close the tab, drop the state and publish on
 * DiffEventListener.TOPIC. A baseline, once recorded, stays fixed for later showDiff calls on that
 * file until the state is removed.
 */
package com.github.cyvotia.diff

import com.github.cyvotia.diff.actions.AcceptAllChangesAction
import com.intellij.diff.DiffContentFactory
import com.intellij.diff.chains.SimpleDiffRequestChain
import com.intellij.diff.editor.ChainDiffVirtualFile
import com.intellij.diff.editor.DiffEditorTabFilesManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.diff.util.DiffUserDataKeys
import com.intellij.openapi.Disposable
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileTypeRegistry
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.text.StringUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import java.util.concurrent.ConcurrentHashMap

/**
 * One instance per project; dispose closes every tracked tab without publishing events.
 */
@Service(Service.Level.PROJECT)
class BuiltInDiffService(private val project: Project) : Disposable {
    private val documentManager = FileDocumentManager.getInstance()
    private val diffContentFactory = DiffContentFactory.getInstance()
    /**
     * Per-file baseline and proposal; acceptChanges does nothing without an entry here.
     */
    private val fileStateMap = ConcurrentHashMap<VirtualFile, FileState>()

    /**
     * Source file to its diff tab file, so later calls can refocus or close that tab.
     */
    private val diffFiles = mutableMapOf<VirtualFile, VirtualFile>()
    private val documentListeners = mutableMapOf<VirtualFile, DocumentListenerPair>()

    /**
     * Returns false when the proposal equals the baseline, after closing any pending diff;
     * otherwise returns true once a tab is shown or refocused.
     */
    fun showDiff(file: VirtualFile, updatedContent: String, originalContent: String? = null, forceNewDiffView: Boolean = false): Boolean {
        // Documents hold text with \n line breaks, so normalising here keeps the equality checks
        // below from failing on \r\n input.
        val sanitizedUpdatedContent = StringUtil.convertLineSeparators(updatedContent)
        val document = getDocumentWithReadAction(documentManager, file)
        val existingState = fileStateMap[file]
        // Baseline order: recorded state, then the argument, then current document text, then
        // empty. On a second call the first call's baseline wins, even if a different
        // originalContent is passed.
        val baselineOriginalContent = existingState?.originalContent
            ?: originalContent
            ?: document?.text
            ?: ""

        // Nothing to show: the document is put back only if a diff was pending. The close runs
        // silently and onDiffCompleted is published once below.
        if (baselineOriginalContent == sanitizedUpdatedContent) {
            if (existingState != null) {
                WriteCommandAction.runWriteCommandAction(project) {
                    if (document != null && document.text != baselineOriginalContent) {
                        document.setText(baselineOriginalContent)
                    }
                }
            }
            cleanupFile(file, false)
            project.messageBus.syncPublisher(DiffEventListener.TOPIC).onDiffCompleted(file)
            return false
        }

        // The proposal goes into the document before the tab opens, so the right pane already
        // shows it.
        WriteCommandAction.runWriteCommandAction(project) {
            if (document != null && document.text != sanitizedUpdatedContent) {
                document.setText(sanitizedUpdatedContent)
            }
        }

        // The same baseline is stored again with the newest proposal.
        fileStateMap[file] = FileState(baselineOriginalContent, sanitizedUpdatedContent)

        // Check if we already have a diff editor open for this file
        val editorManager = FileEditorManager.getInstance(project)
        val existingDiffFile = diffFiles[file]

        // Reuse needs a live editor; if the tab was closed, the stale entry is overwritten by the
        // new tab below.
        if (existingDiffFile != null && !forceNewDiffView) {
            // If we're not forcing a new view and we already have a diff open,
            // just focus the existing editor
            val existingEditor = editorManager.getEditors(existingDiffFile).firstOrNull()
            if (existingEditor != null) {
                editorManager.openFile(existingDiffFile, true)
                return true
            }
        }

        // Close any existing diff editor if we're forcing a new view
        if (forceNewDiffView) {
            closeDiffEditor(file)
        }

        // Create the diff request
        val fileType = FileTypeRegistry.getInstance().getFileTypeByFile(file)
        val originalFileName = file.name

        val diffRequest = SimpleDiffRequest(
            "Copilot Changes: $originalFileName",
            diffContentFactory.create(project, baselineOriginalContent, fileType),
            if (document != null && document.text.isNotEmpty()) {
                diffContentFactory.create(project, document, fileType)
            } else {
                diffContentFactory.create(project, sanitizedUpdatedContent, fileType)
            },
            "Original",
            "Proposed changes"
        ).apply {
            putUserData(DiffUserDataKeys.DO_NOT_IGNORE_WHITESPACES, true)
            // Puts an accept-all action, bound to this file and service, in the diff view.
            putUserData(DiffUserDataKeys.CONTEXT_ACTIONS, listOf(AcceptAllChangesAction(file, this@BuiltInDiffService)))
        }

        val chain = SimpleDiffRequestChain(diffRequest)
        val diffFile = ChainDiffVirtualFile(chain, "Copilot Changes: ${file.name}")
        // Recorded so hasPendingDiff, refocus and closeDiffEditor can find the tab.
        diffFiles[file] = diffFile

        // Show the diff file
        DiffEditorTabFilesManager.getInstance(project).showDiffFile(diffFile, true)



        return true
    }

    /**
     * Returns false when no diff is recorded. Otherwise the document is set to the stored
     * proposal, and onDiffCompleted is published before onChangesAccepted.
     */
    fun acceptChanges(file: VirtualFile): Boolean {
        val fileState = fileStateMap[file] ?: return false
        cleanupListeners(file)

        // Apply all changes
        val document = getDocumentWithReadAction(documentManager, file)
        WriteCommandAction.runWriteCommandAction(project) {
            if (document != null && document.text != fileState.updatedContent) {
                document.setText(fileState.updatedContent)
            }
        }

        // Clean up
        cleanupFile(file)

        // Notify listeners
        project.messageBus.syncPublisher(DiffEventListener.TOPIC).onChangesAccepted(file)
        return true
    }

    /**
     * Always returns true; with no recorded state, it still closes any tab. triggerCallbacks false
     * suppresses both onDiffCompleted and onChangesDiscarded.
     */
    fun discardChanges(file: VirtualFile, triggerCallbacks: Boolean = true): Boolean {
        val fileState = fileStateMap[file]
        cleanupListeners(file)
        // The baseline is restored only when state was recorded.
        fileState?.let {
            // Restore the original content
            val document = getDocumentWithReadAction(documentManager, file)
            WriteCommandAction.runWriteCommandAction(project) {
                if (document != null && document.text != it.originalContent) {
                    document.setText(it.originalContent)
                }
            }
        }
        cleanupFile(file, triggerCallbacks)

        if (triggerCallbacks) {
            project.messageBus.syncPublisher(DiffEventListener.TOPIC).onChangesDiscarded(file)
        }
        return true
    }

    /**
     * Checks the tab map, not fileStateMap.
     */
    fun hasPendingDiff(file: VirtualFile): Boolean {
        return diffFiles.containsKey(file)
    }

    /**
     * The mapping is removed even when no tab was recorded.
     */
    private fun closeDiffEditor(file: VirtualFile) {
        diffFiles[file]?.let {
            val fileEditorManager = FileEditorManager.getInstance(project)
            fileEditorManager.closeFile(it)
        }
        diffFiles.remove(file)
    }

    /**
     * Detaches the stored listener from its document while removing the entry.
     */
    private fun cleanupListeners(file: VirtualFile) {
        documentListeners.remove(file)?.let { (document, listener) ->
            document.removeDocumentListener(listener)
        }
    }

    /**
     * Closes the tab before dropping state; publishes onDiffCompleted by default.
     */
    private fun cleanupFile(file: VirtualFile, triggerCallbacks: Boolean = true) {
        closeDiffEditor(file)
        fileStateMap.remove(file)
        if (triggerCallbacks) {
            project.messageBus.syncPublisher(DiffEventListener.TOPIC).onDiffCompleted(file)
        }
    }

    /**
     * Document lookup runs inside a read action; a null result makes callers skip editing.
     */
    private fun getDocumentWithReadAction(
        documentManager: FileDocumentManager,
        file: VirtualFile
    ): Document? {
        return application.runReadAction(Computable { documentManager.getDocument(file) })    }

    /**
     * Iterates over a copy, because cleanupFile removes entries from diffFiles; clear then removes
     * state for files that have no tab.
     */
    override fun dispose() {
        diffFiles.keys.toList().forEach { file ->
            cleanupListeners(file)
            cleanupFile(file, false)
        }
        fileStateMap.clear()
    }

    companion object {
        fun getInstance(project: Project): BuiltInDiffService = project.service<BuiltInDiffService>()
    }

    /**
     * The baseline text and the latest proposal for one file.
     */
    private data class FileState(
        val originalContent: String,
        val updatedContent: String
    )

    /**
     * Destructured in cleanupListeners to detach the listener from its document.
     */
    private data class DocumentListenerPair(
        val document: Document,
        val listener: DocumentListener
    )
}
