/*
 * Converts editor offsets into zero-based line and character positions for the selection and the
 * visible viewport, and picks the editor an action should work on. The selection is read inside a
 * read action. The visible range is computed on the EDT and then converted with the editor's
 * document. The editor lookup tries the context's editor first, then a text file editor from the
 * context, then a caller-supplied default.
 */
package com.github.cyvotia.util

import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.Position
import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.Selection
import com.github.cyvotia.chat.conversation.agent.context.skill.editor.current.VisibleRange
import com.github.cyvotia.platform.utils.currentEditor
import com.github.cyvotia.platform.utils.runOnEdtAndWait
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.TextRange
import com.intellij.util.getApplication

/**
 * Both selection ends are read inside one read action and converted against the same document.
 */
fun Editor.getSelection(): Selection = getApplication().runReadAction(Computable { Selection(this.selectionModel.selectionStart.toPosition(this.document), this.selectionModel.selectionEnd.toPosition(this.document)) })

/**
 * A null from calculateVisibleRange, for example on an empty document, passes through `?.run` as a
 * null result.
 */
fun Editor.getVisibleRange(): VisibleRange? = runOnEdtAndWait {
    calculateVisibleRange()
}?.run { VisibleRange(this.startOffset.toPosition(this@getVisibleRange.document), this.endOffset.toPosition(this@getVisibleRange.document)) }

/**
 * The document range shown in the editor's viewport, from the top-left to the bottom-right corner;
 * null for an empty document. Must run on the EDT.
 */
fun Editor.calculateVisibleRange(): TextRange? {
    if (document.textLength == 0) return null
    val area = scrollingModel.visibleArea
    // Maps the viewport's top-left pixel corner to a logical position, then to a document offset.
    val start = logicalPositionToOffset(xyToLogicalPosition(java.awt.Point(area.x, area.y)))
    // Maps the bottom-right corner the same way.
    val end = logicalPositionToOffset(xyToLogicalPosition(java.awt.Point(area.x + area.width, area.y + area.height)))
    // Ordering with min and max keeps the range valid, so ends of 120 and 80 give 80..120.
    // Clamping keeps the end within the document length.
    return TextRange(minOf(start, end), maxOf(start, end).coerceAtMost(document.textLength))
}

private fun Int.toPosition(document: Document): Position {
    val line = document.getLineNumber(this)
    // The column is counted from the line start, so offset 47 gives character 7.
    val char = this - document.getLineStartOffset(line)
    return Position(line, char)
}

/**
 * Uses the project's currentEditor as the last fallback.
 */
fun Project.getCurrentEditor(dataContext: DataContext): Editor? = getCurrentEditor(dataContext) { this.currentEditor }

// Falls back from the editor in the context to the (last active) text file editor, then to the given default
fun getCurrentEditor(dataContext: DataContext, default: () -> Editor? = { null }): Editor? = CommonDataKeys.EDITOR.getData(dataContext) ?: listOf(PlatformCoreDataKeys.FILE_EDITOR, PlatformDataKeys.LAST_ACTIVE_FILE_EDITOR).mapNotNull { it.getData(dataContext) }.filterIsInstance<TextEditor>().map { it.editor }.firstOrNull() ?: default()
