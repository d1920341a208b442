package com.github.cyvotia.diff

import com.github.cyvotia.platform.utils.FileUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.application
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.text.lines

/**
 * Project-level service for managing diff operations
 */
@Service(Service.Level.PROJECT)
class DiffService(private val project: Project) : Disposable {
    companion object {
        fun getInstance(project: Project): DiffService = project.service()
    }

    private val fileDocumentManager: FileDocumentManager = FileDocumentManager.getInstance()

    // Track active diff handlers for files
    private val diffHandlers = mutableMapOf<VirtualFile, DiffHandler>()

    // Toolbar manager for unified toolbar management
    private val toolbarManager: DiffToolbarManager = DiffToolbarManager(project, this)

    /**
     * The persistence service is looked up once, when this service is constructed.
     */
    private val diffPersistenceService = DiffPersistenceService.getInstance(project)

    // Keep track of file content diffs for easy discard operation
    private val fileStateMap = ConcurrentHashMap<VirtualFile, FileState>()

    // Queue for thread-safe diff processing
    private val diffQueue = ConcurrentLinkedQueue<DiffRequest>()
    private val isProcessing = AtomicBoolean(false)

    /**
     * Tying the connection to this service removes the subscription when the service is disposed.
     */
    init {
        // Listen for file editor events to ensure editor references are updated
        project.messageBus.connect(this).subscribe(
            FileEditorManagerListener.FILE_EDITOR_MANAGER,
            object : FileEditorManagerListener {
                // A reopened file gets a new editor instance. The handler must be pointed at it
                // before re-rendering, or blocks would render into the old editor.
                override fun fileOpened(source: FileEditorManager, file: VirtualFile) {
                    // When a file is reopened, update all necessary components
                    diffHandlers[file]?.let { handler ->
                        // Get the new editor instance for this file
                        val selectedEditor = source.selectedTextEditor as? EditorEx ?: return

                        // Only proceed if editor is valid
                        if (!selectedEditor.isDisposed) {
                            // Failures are swallowed so one handler cannot break the listener for
                            // other files.
                            try {
                                // Update the editor reference
                                handler.updateEditor(selectedEditor)

                                // Re-render diff blocks for the current file
                                handler.reRenderDiffBlocks()
                            } catch (_: Exception) {
                                // Ignore exceptions during editor update
                            }
                        }
                    }
                }

                override fun selectionChanged(event: FileEditorManagerEvent) {
                    // When active file changes, check if it has a diff and re-render
                    val newFile = event.newFile ?: return
                    // This runs only for files with an active diff. Switching to any other file is
                    // ignored.
                    diffHandlers[newFile]?.let { handler ->
                        // Get the editor for this file
                        val selectedEditor = event.manager.selectedTextEditor as? EditorEx ?: return

                        // Only proceed if editor is valid
                        if (!selectedEditor.isDisposed) {
                            try {
                                // Update editor and re-render
                                handler.updateEditor(selectedEditor)
                                handler.reRenderDiffBlocks()
                            } catch (_: Exception) {
                                // Ignore exceptions during editor update
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * Show diff for a file by comparing original and updated content
     */
    fun showDiff(
        file: VirtualFile,
        updatedContent: String,
        originalContent: String? = null,
        forceNewDiffView: Boolean = false
    ): Boolean {
        // Queue the diff request to be processed
        diffQueue.offer(DiffRequest(file, updatedContent, originalContent, forceNewDiffView))

        // Process the queue
        processQueue()
        // This is always true once the request is queued, even if the request later turns out
        // identical, has no editor, or produces no changed lines.
        return true
    }

    /**
     * Process queued diff requests
     */
    private fun processQueue() {
        // Only one drain runs at a time. A request offered while a drain is active, including one
        // offered from inside showDiffInternal on the EDT, is left in the queue for the running
        // drain or for the re-check in the finally block.
        if (!isProcessing.compareAndSet(false, true)) return // Already processing

        // Every diffHandlers read and write in showDiffInternal happens inside this block.
        // diffHandlers is a plain map, unlike the concurrent fileStateMap.
        runInEdt {
            try {
                while (true) {
                    val request = diffQueue.poll() ?: break
                    showDiffInternal(
                        request.file,
                        request.updatedContent,
                        request.originalContent,
                        request.forceNewDiffView
                    )
                }
            } finally {
                // The flag must be cleared before the queue is re-checked. A request offered after
                // the last poll but before this line would otherwise find the flag set and never
                // be processed.
                isProcessing.set(false)
                // If new items were added while processing, process them
                if (diffQueue.isNotEmpty()) {
                    // This starts a fresh drain through another runInEdt rather than looping here.
                    // The compareAndSet still stops a second concurrent drain.
                    processQueue()
                }
            }
        }
    }

    /**
     * Internal method to handle diff showing
     */
    private fun showDiffInternal(
        file: VirtualFile,
        updatedContent: String,
        providedOriginalContent: String? = null,
        forceNewDiffView: Boolean = false
    ): Boolean {
        // If there's already a diff, decide how to proceed
        if (diffHandlers.containsKey(file)) {
            // The existing diff is kept and this request's updatedContent is dropped. Only
            // forceNewDiffView replaces it.
            if (!forceNewDiffView) {
                // Just focus the existing diff view
                FileEditorManager.getInstance(project).openFile(file, true)
                return true
            } else {
                // Discard existing diff when forcing new one
                discardChanges(file, triggerCallbacks = false)
            }
        }

        // Get the current content
        val document = fileDocumentManager.getDocumentWithReadAction(file)
        // The provided original wins over the live document text. A file with no document is
        // compared as empty content.
        val originalContent = providedOriginalContent ?: document?.text ?: ""

        // If there are no differences, notify completion and return
        if (originalContent == updatedContent) {
            // Notify diff completed immediately
            project.messageBus.syncPublisher(DiffEventListener.TOPIC).onDiffCompleted(file)
            // No handler is created, but onDiffCompleted is still published so listeners are not
            // left waiting for this file.
            return false
        }

        // Get or open the file editor
        val fileEditorManager = FileEditorManager.getInstance(project)
        val editor = FileUtil.getEditorForFile(project, file, fileEditorManager) ?: run {
            // Notify diff completed if we couldn't get the editor
            project.messageBus.syncPublisher(DiffEventListener.TOPIC).onDiffCompleted(file)
            // Same as above: completion is published even though nothing is shown.
            return false
        }

        // Generate diff lines
        val diffLines = DiffLineProcessor.generateDiffLines(
            originalContent.lines(),
            updatedContent.lines()
        )

        // Check if there are any actual changes to display
        if (DiffLineProcessor.areAllDiffLinesUnchanged(diffLines)) {
            // No changes to show, notify completion and return
            project.messageBus.syncPublisher(DiffEventListener.TOPIC).onDiffCompleted(file)
            // The raw strings can differ while every generated line is unchanged, so completion is
            // published here as well.
            return false
        }

        // Clean up any existing handler
        diffHandlers[file]?.let {
            it.discardAll()
            diffHandlers.remove(file)
        }

        // Store file state
        fileStateMap[file] = FileState(originalContent, updatedContent)

        // Create new diff handler
        val diffHandler = DiffHandler(
            project,
            editor,
            file,
            0,
            onClose = {
                // Clean up when complete
                diffHandlers.remove(file)
                fileStateMap.remove(file)
                // Drop the persisted pending diff once it is resolved, not when its lines are shown
                diffPersistenceService.removePendingDiff(file.path)
                toolbarManager.updateToolbars()
            },
            onFinish = {
                // Notify listeners the diff is complete
                project.messageBus.syncPublisher(DiffEventListener.TOPIC).onDiffCompleted(file)

                toolbarManager.updateToolbars()
            },
            firstShowDiff = forceNewDiffView
        )

        // Track diff handler
        diffHandlers[file] = diffHandler

        // Store pending diff for persistence
        diffPersistenceService.savePendingDiff(file.path, originalContent, updatedContent)

        // Stream diff lines to editor
        diffHandler.streamDiffLinesToEditor(diffLines)

        // Notify that toolbars need updating
        toolbarManager.updateToolbars()

        // This is true only when a handler is registered and persisted and its lines are being
        // streamed.
        return true
    }

    /**
     * Accept changes for a file
     */
    fun acceptChanges(file: VirtualFile): Boolean {
        val diffHandler = diffHandlers[file] ?: return false

        // The handler is stopped before acceptAll, matching the order used in discardChanges.
        diffHandler.isRunning = false
        diffHandler.acceptAll()
        diffHandlers.remove(file)
        fileStateMap.remove(file)

        toolbarManager.updateToolbars()

        // Remove from persistence after explicit accept action
        diffPersistenceService.removePendingDiff(file.path)

        // Notify changes were explicitly accepted
        project.messageBus.syncPublisher(DiffEventListener.TOPIC).onChangesAccepted(file)
        return true
    }

    /**
     * Discard changes for a file
     * @param triggerCallbacks - whether to trigger callbacks like onChangesDiscarded (default: true)
     */
    fun discardChanges(file: VirtualFile, triggerCallbacks: Boolean = true): Boolean {
        val diffHandler = diffHandlers[file] ?: return false

        diffHandler.isRunning = false
        // triggerCallbacks is false when showDiffInternal replaces a diff with a forced new one.
        // This keeps a replacement from looking like a user discard.
        diffHandler.discardAll(triggerCallbacks) // Pass triggerCallbacks to prevent hooks from firing
        diffHandlers.remove(file)
        fileStateMap.remove(file)

        toolbarManager.updateToolbars()

        // Remove from persistence after discard action
        diffPersistenceService.removePendingDiff(file.path)

        // Only notify changes were discarded if triggerCallbacks is true
        if (triggerCallbacks) {
            // This is published after the handler, file state and persisted entry are already
            // removed, so listeners see no pending diff for this file.
            project.messageBus.syncPublisher(DiffEventListener.TOPIC).onChangesDiscarded(file)
        }

        return true
    }

    /**
     * Check if file has pending diff
     */
    fun hasPendingDiff(file: VirtualFile): Boolean = diffHandlers.containsKey(file)

    /**
     * Get specific diff handler for a file
     */
    fun getDiffHandler(file: VirtualFile): DiffHandler? = diffHandlers[file]

    /**
     * Helper extension to get document within a read action
     */
    private fun FileDocumentManager.getDocumentWithReadAction(file: VirtualFile): Document? =
        application.runReadAction<Document?> { getDocument(file) }

    /**
     * Clean up resources
     */
    override fun dispose() {
        // Clear all diff handlers
        diffHandlers.clear()
        // Handlers are dropped without accept or discard, and removePendingDiff is not called, so
        // persisted pending diffs remain after dispose.
        fileStateMap.clear()
        diffQueue.clear()
    }

    /**
     * Data class to track the state of a file being diffed
     */
    private data class FileState(
        val originalContent: String,
        val updatedContent: String
    )

    /**
     * Stores information about a diff operation to be queued
     */
    private data class DiffRequest(
        val file: VirtualFile,
        val updatedContent: String,
        val originalContent: String? = null,
        val forceNewDiffView: Boolean
    )
}
