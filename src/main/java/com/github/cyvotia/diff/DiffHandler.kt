/*
 * Streams a list of diff lines into a file's document and groups each run of consecutive added or
 * removed lines into a DiffBlock, while a cursor state tracks which document line the next diff
 * line applies to. streamDiffLinesToEditor applies the whole batch inside one write command on the
 * EDT, then handleFinishedResponse closes the last open block, optionally jumps to the first block
 * and calls onFinish. Each DiffBlock reports its own accept or discard back through
 * handleDiffBlockAcceptOrDiscard, which shifts later blocks and updates persisted pending diffs.
 * Resize and scroll listeners keep block buttons positioned; they are bound to the current editor,
 * so updateEditor detaches them before swapping editors, and resetState detaches them for good.
 */
package com.github.cyvotia.diff

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.event.VisibleAreaEvent
import com.intellij.openapi.editor.event.VisibleAreaListener
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.Timer

/**
 * startLine is the document line where streaming begins; onClose runs from resetState and when the
 * last block is resolved, onFinish after streaming or full resolution, and firstShowDiff moves the
 * caret to the first block once streaming ends.
 */
class DiffHandler(
    private val project: Project,
    private var editor: Editor,
    private val virtualFile: VirtualFile,
    private val startLine: Int,
    private val onClose: () -> Unit,
    private val onFinish: () -> Unit,
    private val firstShowDiff: Boolean = false
) {
    /**
     * Holds the line index the next diff line targets and the block currently being built;
     * resetState rebuilds it from startLine.
     */
    private var curLine = CurLineState(startLine)
    var isRunning = false
    private val diffBlocks = mutableListOf<DiffBlock>()
    /**
     * A value of -1 means no block is selected; navigation then treats the position as the start
     * of the list.
     */
    private var currentDiffBlockIndex = -1
    private var curLineAttributes: TextAttributesKey = DiffColorUtils.createCurrentLineAttributes(editor)
    private var editorComponentInlaysManager: EditorComponentInlaysManager = EditorComponentInlaysManager.from(editor, false)
    private var greenHighlightKey: TextAttributesKey = DiffColorUtils.createNewLineAttributes(editor)
    private var editorResizeListener: ComponentAdapter? = null
    private var scrollListener: VisibleAreaListener? = null
    private var scrollDebounceTimer: Timer? = null

    init {
        initResizeListener()
        initScrollListener()
    }

    private fun initResizeListener() {
        // Removing any earlier adapter first keeps at most one registered if this runs twice.
        removeResizeListener()
        editorResizeListener = object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                // A resize changes layout, so both button positions and inlays are recomputed for
                // every block.
                diffBlocks.forEach { diffBlock ->
                    diffBlock.updateButtonPositions()
                    diffBlock.refreshInlays()
                }
            }
        }
        editor.component.addComponentListener(editorResizeListener)
    }

    private fun removeResizeListener() {
        editorResizeListener?.let {
            editor.component.removeComponentListener(it)
            editorResizeListener = null
        }
    }

    private fun initScrollListener() {
        removeScrollListener()
        scrollListener = object : VisibleAreaListener {
            override fun visibleAreaChanged(e: VisibleAreaEvent) {
                // 使用防抖处理，避免频繁更新
                scrollDebounceTimer?.stop()
                // Debounce: each scroll event cancels the pending timer, so only the last event of
                // a 300 ms quiet period repositions buttons; the Swing timer fires on the event
                // thread.
                scrollDebounceTimer = Timer(300) { // 300ms 延迟
                    diffBlocks.forEach { diffBlock ->
                        diffBlock.updateButtonPositions()
                    }
                }.apply {
                    isRepeats = false
                    start()
                }
            }
        }
        scrollListener?.let { editor.scrollingModel.addVisibleAreaListener(it) }
    }

    private fun removeScrollListener() {
        scrollDebounceTimer?.stop()
        scrollDebounceTimer = null
        scrollListener?.let {
            editor.scrollingModel.removeVisibleAreaListener(it)
            scrollListener = null
        }
    }

    /**
     * Accepting keeps the document edits and only clears the diff UI; resetState invokes onClose,
     * so callers see onClose before onFinish.
     */
    fun acceptAll() {
        runInEdt {
            resetState()
            onFinish()
        }
    }

    /**
     * Clearing isRunning also stops a stream still in progress at its next line; with
     * triggerCallbacks false the blocks are discarded without onClose or onFinish.
     */
    fun discardAll(triggerCallbacks: Boolean = true) {
        isRunning = false
        // 复制一份避免并发修改
        val blocksToDiscard = ArrayList(diffBlocks)
        blocksToDiscard.forEach { block ->
            try {
                // A block that throws is skipped so the remaining blocks are still discarded.
                block.handleDiscardAction(triggerCallbacks)
            } catch (_: Exception) {}
        }
        diffBlocks.clear()
        resetState()
        if (triggerCallbacks) onFinish()
    }

    fun streamDiffLinesToEditor(diffLines: List<DiffLine>) {
        // Set before scheduling so that a discardAll issued before or during the write command
        // ends the loop.
        isRunning = true

        ApplicationManager.getApplication().invokeLater {
            WriteCommandAction.runWriteCommandAction(project) {
                for (diffLine in diffLines) {
                    if (!isRunning) break
                    try {
                        handleDiffLine(diffLine)
                    } catch (e: IllegalArgumentException) {
                        // Ignore and continue with the next line
                    }
                }
            }
            // Runs after the write command and schedules its own invokeLater, so finishing happens
            // after other queued EDT work.
            handleFinishedResponse()
        }
    }

    private fun handleDiffLine(diffLine: DiffLine) {
        try {
            when (diffLine.type) {
                DiffLineType.UNCHANGED -> handleUnchangedLine()
                DiffLineType.ADDED -> handleAddedLine(diffLine.content)
                DiffLineType.REMOVED -> handleRemovedLine()
            }
        } catch (e: java.lang.Exception) {
            // Ignore error and continue processing
        }
    }


    /**
     * Callback given to every DiffBlock; triggerCallbacks is false when discardAll drives the
     * discard, so discardAll decides itself whether to notify.
     */
    private fun handleDiffBlockAcceptOrDiscard(
        diffBlock: DiffBlock,
        didAccept: Boolean,
        triggerCallbacks: Boolean = true
    ) {
        diffBlocks.remove(diffBlock)
        val diffPersistenceService = DiffPersistenceService.getInstance(project)
        if (didAccept) {
            // Accepting keeps the block's lines in the document, so later blocks keep their
            // positions and the offset is zero.
            updatePositionsOnAccept(diffBlock.startLine)
            diffPersistenceService.updatePendingDiffAfterAccept(virtualFile.path, diffBlock, diffBlocks.toList())
        } else {
            // Discarding removes added lines and restores deleted ones; a block with 3 additions
            // and 1 deletion moves every later block up by 2.
            updatePositionsOnDiscard(diffBlock.startLine, diffBlock.addedLines.size, diffBlock.deletedLines.size)
            diffPersistenceService.updatePendingDiffAfterDiscard(virtualFile.path, diffBlock)
        }
        // If this was the last block, notify the close and finish callbacks
        if (diffBlocks.isEmpty() && triggerCallbacks){
            onClose()
            onFinish()
        }
        // Removal shifts list indices, so the old selection no longer points at the same block.
        this.currentDiffBlockIndex = -1 // 重置 index
    }

    /**
     * The block gets lambdas instead of values so that it reads the current editor, inlay manager
     * and highlight key after updateEditor replaces them.
     */
    private fun createDiffBlock() = DiffBlock(
        project, curLine.index,
        { editor },
        { FileDocumentManager.getInstance().getDocument(virtualFile)!! },
        { editorComponentInlaysManager },
        { greenHighlightKey },
        this::handleDiffBlockAcceptOrDiscard
    ).also { diffBlocks.add(it) }

    // 事件处理
    private fun handleUnchangedLine() {
        // Ending the open block here means the next added or removed line starts a new block.
        curLine.diffBlock?.onLastDiffLine()
        curLine.diffBlock = null
        curLine.index += 1
    }

    private fun handleAddedLine(text: String) {
        if (curLine.diffBlock == null) {
            curLine.diffBlock = createDiffBlock()
        }
        curLine.diffBlock!!.addNewLine(text, curLine.index)
        curLine.index += 1
    }

    /**
     * The index is not advanced because the following document line moves up into the deleted
     * line's place.
     */
    private fun handleRemovedLine() {
        if (curLine.diffBlock == null) {
            curLine.diffBlock = createDiffBlock()
        }
        curLine.diffBlock!!.deleteLineAt(curLine.index)
    }

    private fun updatePositionsOnAccept(startLine: Int) {
        updatePositions(startLine, 0)
    }

    private fun updatePositionsOnDiscard(startLine: Int, numAdditions: Int, numDeletions: Int) {
        val offset = -numAdditions + numDeletions
        updatePositions(startLine, offset)
    }

    /**
     * Only blocks starting strictly after the resolved block's start line are moved.
     */
    private fun updatePositions(startLine: Int, offset: Int) {
        diffBlocks.forEach { block ->
            if (block.startLine > startLine) {
                block.updatePosition(block.startLine + offset)
            }
        }
    }

    /**
     * Removes every highlighter in the editor's markup model, not only those added here, and does
     * not reattach the listeners; only updateEditor reattaches them.
     */
    fun resetState() {
        runInEdt {
            editor.markupModel.removeAllHighlighters()
            diffBlocks.forEach { it.clearEditorUI() } // 清除所有inlay
            removeResizeListener()
            removeScrollListener()
            diffBlocks.clear()
            curLine = CurLineState(startLine)
            isRunning = false
            this.currentDiffBlockIndex = -1
            onClose()
        }
    }


    private fun undoChanges() {
        WriteCommandAction.runWriteCommandAction(project) {
            val undoManager = UndoManager.getInstance(project)
            val editor =
                FileEditorManager.getInstance(project).getSelectedEditor(virtualFile) as TextEditor

            if (undoManager.isUndoAvailable(editor)) {
                var numChanges = 0

                for (block in diffBlocks) {
                    numChanges += block.deletedLines.size + block.addedLines.size
                }

                for (i in 0 until numChanges) {
                    undoManager.undo(editor)
                }
            }
        }
    }

    private fun moveToFirstDiffBlock() {
        navigateToBlockIndex(0)
    }

    private data class CurLineState(
        var index: Int,
        var highlighter: RangeHighlighter? = null,
        var diffBlock: DiffBlock? = null
    )


    /**
     * Out-of-range indices are ignored; caret movement and scrolling are deferred to the EDT.
     */
    private fun moveToBlockAtIndex(index: Int) {
        if (index < 0 || index >= diffBlocks.size) return
        val block = diffBlocks[index]
        ApplicationManager.getApplication().invokeLater {
            val logicalPosition = LogicalPosition(block.startLine, 0)
            editor.caretModel.moveToLogicalPosition(logicalPosition)
            editor.scrollingModel.scrollTo(logicalPosition, ScrollType.MAKE_VISIBLE)
        }
    }

    private fun navigateToBlockIndex(index: Int): Boolean {
        if (diffBlocks.isEmpty()) return false
        if (index in diffBlocks.indices) {
            moveToBlockAtIndex(index)
            currentDiffBlockIndex = index
            return true
        }
        return false
    }

    fun navigateToNextDiffBlock(): Boolean {
        if (diffBlocks.isEmpty()) return false
        // Wraps to the first block: with 3 blocks, index 2 goes to 0, and -1 also goes to 0.
        val nextIndex = if (currentDiffBlockIndex >= 0 && currentDiffBlockIndex < diffBlocks.size - 1) {
            currentDiffBlockIndex + 1
        } else {
            0 // Wrap around to the first diff block or start if current is invalid
        }
        return navigateToBlockIndex(nextIndex)
    }



    fun navigateToPreviousDiffBlock(): Boolean {
        if (diffBlocks.isEmpty()) return false
        // Wraps to the last block: with 3 blocks, index 0 or -1 goes to 2.
        val prevIndex = if (currentDiffBlockIndex <= 0) {
            diffBlocks.size - 1 // Wrap around to the last diff block or end if current is invalid
        } else {
            currentDiffBlockIndex - 1
        }
        return navigateToBlockIndex(prevIndex)
    }

    fun getCurrentDiffBlockInfo(): Pair<Int, Int> {
        if (diffBlocks.isEmpty()) {
            return Pair(0, 0)
        }
        // Returns a 1-based position and the block count; with no selection and 4 blocks this
        // gives (1, 4).
        return Pair(if (currentDiffBlockIndex >= 0) currentDiffBlockIndex + 1 else 1, diffBlocks.size)
    }

    private fun handleFinishedResponse() {
        ApplicationManager.getApplication().invokeLater {
            // Ends a block left open when the stream's last line was not UNCHANGED.
            curLine.diffBlock?.onLastDiffLine()
            if (firstShowDiff) moveToFirstDiffBlock()
            onFinish()
            cleanupProgressHighlighters()

        }
    }

    private fun cleanupProgressHighlighters() {
        curLine.highlighter?.let { editor.markupModel.removeHighlighter(it) }
    }

    /**
     * Clears all diff-related UI from the editor and re-renders it from the DiffBlock's current state.
     * This is used to ensure that the UI is consistent with the diff data.
     */
    fun reRenderDiffBlocks() {
        // Checked before scheduling so no work is queued against a disposed editor.
        if (editor.isDisposed) {
            return
        }

        runInEdt {
            // 1. Clear all highlighters from the markup model.
            editor.markupModel.removeAllHighlighters()

            // 2. For each block, re-render its state to the UI.
            diffBlocks.forEach { block ->
                block.clearEditorUI()
                // clearEditorUI runs first so that re-rendering does not duplicate inlays or
                // highlights.
                if (block.deletedLines.isNotEmpty()) {
                    block.renderDeletedLinesInlay()
                }
                block.reHighlightAddedLines()
                block.showButtons()
                block.reactivate()
                editor.component.revalidate()
                editor.component.repaint()
            }
        }
    }

    fun updateEditor(newEditor: Editor) {
        // Remove old listeners before assigning new editor
        removeResizeListener()
        removeScrollListener()
        this.editor = newEditor
        this.curLineAttributes = DiffColorUtils.createCurrentLineAttributes(newEditor)
        this.editorComponentInlaysManager = EditorComponentInlaysManager.from(newEditor, false)
        this.greenHighlightKey = DiffColorUtils.createNewLineAttributes(newEditor)
        // Re-init listeners for new editor
        initResizeListener()
        initScrollListener()
    }
}
