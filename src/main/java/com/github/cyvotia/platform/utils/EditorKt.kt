@file:JvmName("EditorKt")

package com.github.cyvotia.platform.utils

import com.intellij.codeInsight.daemon.impl.HighlightInfo
import com.intellij.lang.annotation.HighlightSeverity
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.VisualPosition
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.editor.impl.DocumentMarkupModel
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.PsiUtilBase
import com.intellij.testIntegration.GotoTestOrCodeHandler
import com.intellij.testIntegration.TestFinderHelper
import java.awt.Point
import java.awt.Rectangle

/**
 * Markup model of the editor's document
 */
val Editor.markup: MarkupModel
    get() = DocumentMarkupModel.forDocument(document, project, true)

/**
 * Get highlighters on main thread
 */
val Editor.highlighters: List<RangeHighlighter>
    get() = runOnEdtAndWait {
        // The highlighters are copied into a list on the EDT. A null result from runOnEdtAndWait
        // becomes an empty list.
        markup.allHighlighters.asIterable().toList()
    } ?: listOf()


/**
 * Get error highlighters
 */
val Editor.problems: List<HighlightInfo>
    get() = highlighters.filter {
        // Highlighters whose range has been invalidated are skipped before their tooltips are
        // read.
        it.isValid
    }.map {
        // Only tooltips that are HighlightInfo carry a severity. Other tooltip objects, or none,
        // are dropped by the next filter.
        it.errorStripeTooltip
    }.filterIsInstance<HighlightInfo>().filter {
        it.severity == HighlightSeverity.ERROR
    }

/**
 * Virtual file backing the editor's document
 */
val Editor.file: VirtualFile?
    get() = FileDocumentManager.getInstance().getFile(document)

/**
 * PSI file shown in the editor
 */
val Editor.psiFile: PsiFile?
    get() = project?.let { PsiUtilBase.getPsiFileInEditor(this, it) }

/**
 * PSI element at the caret
 */
val Editor.psiElement: PsiElement?
    get() = psiFile?.let { GotoTestOrCodeHandler.getSelectedElement(this, it) }

/**
 * PSI element at the start of the selection, if there is a selection
 */
val Editor.selectedPsiElement: PsiElement?
    get() {
        if (!selectionModel.hasSelection()) {
            return null
        }
        // Without a project no PSI file can be looked up, so the result is null.
        val project = project ?: return null
        val psiFile = PsiDocumentManager.getInstance(project).getPsiFile(document)
        // Only the element at the selection start offset is returned, even if the selection spans
        // several elements.
        return psiFile?.findElementAt(selectionModel.selectionStart)
    }

/**
 * Tests belonging to the element at the caret
 */
val Editor.findTestsForSource: List<PsiElement>
    get() = runOnEdtAndWait {
        // If there is no element at the caret, the result is an empty list.
        psiElement?.let { TestFinderHelper.findTestsForClass(it).toList() }
    } ?: listOf()

/**
 * Source classes tested by the element at the caret
 */
val Editor.findSourcesForTest: List<PsiElement>
    get() = runOnEdtAndWait {
        psiElement?.let { TestFinderHelper.findClassesForTest(it).toList() }
    } ?: listOf()

val Editor.hasSelection: Boolean
    get() = selectionModel.hasSelection()

/**
 * Logical positions of the top-left and bottom-right corners of the visible area
 */
val Editor.visibleLogicalPositionRange: LogicalPositionRange?
    get() = runOnEdtAndWait {
        val area: Rectangle = scrollingModel.visibleArea
        val start: LogicalPosition = xyToLogicalPosition(area.location)
        // The bottom-right corner is location plus size. For example, an 800x600 area at (0,100)
        // ends at (800,700).
        val end: LogicalPosition = xyToLogicalPosition(Point(area.x + area.width, area.y + area.height))
        LogicalPositionRange(start, end)
    }

/**
 * Logical positions of the selection bounds, defaulting to the document start
 */
val Editor.selectionLogicalPositionRange: LogicalPositionRange?
    get() = runOnEdtAndWait {
        // With no selection, both ends fall back to VisualPosition(0,0), giving an empty range at
        // the document start.
        val start: LogicalPosition =
            visualToLogicalPosition(selectionModel.selectionStartPosition ?: VisualPosition(0, 0))
        val end: LogicalPosition =
            visualToLogicalPosition(selectionModel.selectionEndPosition ?: VisualPosition(0, 0))
        LogicalPositionRange(start, end)
    }

/**
 * Attach an impl to selection tracking
 */
fun Editor.addSelectionListener(listener: SelectionListener) =
    selectionModel.addSelectionListener(listener)
