package com.github.cyvotia.diff

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.TextRange

import javax.swing.JButton

/**
 * One hunk of an inline diff: a run of lines the stream deleted from the document (shown in a red
 * block inlay above the hunk) and lines it inserted (left in the document and highlighted green),
 * starting at document line startLine, with accept and discard buttons at the right edge of the
 * editor. The providers are read on each use, so a handler that moved to another editor is
 * followed. onAcceptOrDiscard(block, accepted, triggerCallbacks) reports the user's choice.
 */
class DiffBlock(
    private val project: Project,
    var startLine: Int,
    private val editorProvider: () -> Editor,
    private val documentProvider: () -> Document,
    private val inlaysManagerProvider: () -> EditorComponentInlaysManager,
    private val addedLineKeyProvider: () -> TextAttributesKey,
    private val onAcceptOrDiscard: (DiffBlock, Boolean, Boolean) -> Unit,
) {
    val addedLines = mutableListOf<String>()
    val deletedLines = mutableListOf<String>()

    private val addedLineHighlighters = mutableListOf<RangeHighlighter>()
    private var deletedLinesInlay: Disposable? = null
    private var acceptButton: JButton? = null
    private var discardButton: JButton? = null
    /**
     * Set once the block was accepted or discarded; its buttons then do nothing.
     */
    private var isClosed = false
    /**
     * Set once a deleted line emptied the document together with its final line break; the lines
     * then put into the empty document end with that break again.
     */
    private var keepsFinalBreak = false
    private val finalBreak: String get() = if (keepsFinalBreak && document.textLength == 0) "\n" else ""

    private val editor: Editor get() = editorProvider()
    private val document: Document get() = documentProvider()

    /**
     * Inserts text as a new document line at line and highlights it. Must run inside a write
     * command.
     */
    fun addNewLine(text: String, line: Int) {
        val document = this.document
        if (line >= document.lineCount) {
            // Past the last line the text is appended, on a line of its own.
            val needsBreak = document.textLength > 0 && !document.charsSequence.endsWith("\n")
            document.insertString(document.textLength, (if (needsBreak) "\n" else "") + text + finalBreak)
        } else {
            document.insertString(document.getLineStartOffset(line), text + "\n")
        }
        addedLines.add(text)
        highlightLine(line)
    }

    /**
     * Removes document line line and keeps its text for the deleted-lines inlay. Must run inside a
     * write command.
     */
    fun deleteLineAt(line: Int) {
        val document = this.document
        if (line < 0 || line >= document.lineCount) return
        val start = document.getLineStartOffset(line)
        val end = document.getLineEndOffset(line)
        deletedLines.add(document.getText(TextRange(start, end)))
        // The line break after the line goes with it; the last line takes the break before it.
        val (deleteStart, deleteEnd) = when {
            end < document.textLength -> start to end + 1
            start > 0 -> start - 1 to end
            else -> start to end
        }
        if (start == 0 && end + 1 == document.textLength) keepsFinalBreak = true
        document.deleteString(deleteStart, deleteEnd)
    }

    /**
     * Called when the hunk is complete: shows what was deleted and the buttons.
     */
    fun onLastDiffLine() {
        if (deletedLines.isNotEmpty()) renderDeletedLinesInlay()
        showButtons()
    }

    fun renderDeletedLinesInlay() {
        disposeDeletedLinesInlay()
        if (deletedLines.isEmpty()) return
        val editor = this.editor
        val textArea = DiffUiComponents.createDeletionTextArea(editor, deletedLines.joinToString("\n"))
        val line = startLine.coerceIn(0, (document.lineCount - 1).coerceAtLeast(0))
        deletedLinesInlay = inlaysManagerProvider().insert(line, textArea, showAbove = true)
    }

    fun reHighlightAddedLines() {
        removeHighlighters()
        for (i in addedLines.indices) highlightLine(startLine + i)
    }

    fun showButtons() {
        removeButtons()
        val editor = this.editor
        val accept = DiffUiComponents.createAcceptButton(editor) { handleAcceptAction() }
        val discard = DiffUiComponents.createDiscardButton(editor) { handleDiscardAction() }
        acceptButton = accept
        discardButton = discard
        editor.contentComponent.add(accept)
        editor.contentComponent.add(discard)
        updateButtonPositions()
    }

    /**
     * Places the buttons at the right edge of the visible area, on the first line of the hunk.
     */
    fun updateButtonPositions() {
        val accept = acceptButton ?: return
        val discard = discardButton ?: return
        val editor = this.editor
        val visibleArea = editor.scrollingModel.visibleArea
        val line = startLine.coerceIn(0, (document.lineCount - 1).coerceAtLeast(0))
        val y = editor.logicalPositionToXY(LogicalPosition(line, 0)).y
        val acceptSize = accept.preferredSize
        val discardSize = discard.preferredSize
        val gap = 4
        val rightEdge = visibleArea.x + visibleArea.width - gap
        discard.setBounds(rightEdge - discardSize.width, y, discardSize.width, discardSize.height)
        accept.setBounds(rightEdge - discardSize.width - gap - acceptSize.width, y, acceptSize.width, acceptSize.height)
        editor.contentComponent.revalidate()
        editor.contentComponent.repaint()
    }

    fun refreshInlays() {
        inlaysManagerProvider().refreshAllInlays()
    }

    /**
     * Keeps the document as it is (the added lines stay, the deleted ones stay gone).
     */
    fun handleAcceptAction() {
        if (isClosed) return
        isClosed = true
        runInEdt {
            clearEditorUI()
            onAcceptOrDiscard(this, true, true)
        }
    }

    /**
     * Puts the document back as it was before this hunk: the added lines are removed and the
     * deleted lines restored.
     */
    fun handleDiscardAction(triggerCallbacks: Boolean = true) {
        if (isClosed) return
        isClosed = true
        WriteCommandAction.runWriteCommandAction(project) {
            revertDocument()
        }
        clearEditorUI()
        onAcceptOrDiscard(this, false, triggerCallbacks)
    }

    private fun revertDocument() {
        val document = this.document
        if (addedLines.isNotEmpty() && startLine < document.lineCount) {
            val lastLine = (startLine + addedLines.size - 1).coerceAtMost(document.lineCount - 1)
            val start = document.getLineStartOffset(startLine)
            val lineEnd = document.getLineEndOffset(lastLine)
            val (deleteStart, deleteEnd) = when {
                lineEnd < document.textLength -> start to lineEnd + 1
                start > 0 -> start - 1 to lineEnd
                else -> start to lineEnd
            }
            document.deleteString(deleteStart, deleteEnd)
        }
        if (deletedLines.isNotEmpty()) {
            val text = deletedLines.joinToString("\n")
            if (startLine >= document.lineCount || document.textLength == 0) {
                val needsBreak = document.textLength > 0 && !document.charsSequence.endsWith("\n")
                document.insertString(document.textLength, (if (needsBreak) "\n" else "") + text + finalBreak)
            } else {
                document.insertString(document.getLineStartOffset(startLine), text + "\n")
            }
        }
    }

    /**
     * Moves the hunk to another first line after an earlier hunk changed the line count.
     */
    fun updatePosition(newStartLine: Int) {
        startLine = newStartLine
        updateButtonPositions()
    }

    /**
     * Removes the highlighters, the deleted-lines inlay and the buttons; the document is left as
     * it is.
     */
    fun clearEditorUI() {
        removeHighlighters()
        disposeDeletedLinesInlay()
        removeButtons()
    }

    /**
     * Lets the buttons act again after the UI was rebuilt by DiffHandler.reRenderDiffBlocks.
     */
    fun reactivate() {
        isClosed = false
        acceptButton?.isEnabled = true
        discardButton?.isEnabled = true
    }

    private fun highlightLine(line: Int) {
        if (line < 0 || line >= document.lineCount) return
        addedLineHighlighters.add(
            editor.markupModel.addLineHighlighter(addedLineKeyProvider(), line, DiffConstants.Layers.DIFF_HIGHLIGHT_LAYER)
        )
    }

    private fun removeHighlighters() {
        val markupModel = editor.markupModel
        addedLineHighlighters.forEach { if (it.isValid) markupModel.removeHighlighter(it) }
        addedLineHighlighters.clear()
    }

    private fun disposeDeletedLinesInlay() {
        deletedLinesInlay?.let { Disposer.dispose(it) }
        deletedLinesInlay = null
    }

    private fun removeButtons() {
        val contentComponent = editor.contentComponent
        acceptButton?.let { contentComponent.remove(it) }
        discardButton?.let { contentComponent.remove(it) }
        acceptButton = null
        discardButton = null
        contentComponent.revalidate()
        contentComponent.repaint()
    }
}
