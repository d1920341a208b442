/*
 * Shows file search results as a multi-select list in a working-set popup. Results are wrapped as
 * row components, and the first row is selected each time the rows are replaced. A left
 * double-click passes the selected rows' files to onSelection. selectNext and selectPrevious step
 * through the rows. A selection listener scrolls each selected row into view.
 */
package com.github.cyvotia.agent.edit.workingSet

import com.github.cyvotia.services.FileSearchResult
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.ui.components.JBList
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.ListSelectionModel

internal data class WorkingSetPopupSearchResultsComponent(
    val results: List<FileSearchResult> = emptyList(),
    val onSelection: (List<VirtualFile>) -> Unit = {},
) : JBList<WorkingSetPopupSearchResultComponent> () {
    init {
        isOpaque = false
        cellRenderer = WorkingSetListCellRenderer() 
        selectionMode = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION
        // JList ignores an index at or beyond the model size, so this selects nothing while the
        // list is empty.
        setSelected()
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent?) {
                // The event is nullable, so only a non-null left-button double-click reaches
                // onSelection.
                if (e?.button == MouseEvent.BUTTON1 && e.clickCount == 2) {
                    if (selectedIndices.isNotEmpty()) {
                        onSelection(selectedFiles())
                    }
                }
            }
                },
        )

        addListSelectionListener {
                e ->
            if (!e.valueIsAdjusting) {
                selectedIndices.forEach {
                    ensureIndexIsVisible(it)
                }
            }
        }
    }

    // Selected indices are ascending, so files come back in row order.
    fun selectedFiles(): List<VirtualFile> = selectedIndices.map { model.getElementAt(it).result.file }

    fun setSelected(index: Int = 0) {
        this.selectedIndex = index
    }

    fun setResults(results: List<FileSearchResult>) {
        setListData(toComponents(results))
        setSelected()
        revalidate()
        repaint()
    }

    fun selectNext(keepSelection: Boolean = false) {
        // With three rows lastIndex is 2, so a lead of 2 stays put. An empty list gives -1, so
        // nothing moves.
        val lastIndex = model.size - 1
        if (selectionModel.leadSelectionIndex < lastIndex) {
            if (keepSelection) {
                // Moves the model's lead index instead of replacing the selection with a single
                // row.
                selectionModel.leadSelectionIndex++
            }
            else {
                this.selectedIndex++
            }
        }
    }

    fun selectPrevious(keepSelection: Boolean = false) {
        // A lead of 0, or -1 when nothing is selected, leaves the selection unchanged.
        if (selectionModel.leadSelectionIndex > 0) {
            if (keepSelection) {
                selectionModel.leadSelectionIndex--
            }
            else {
                this.selectedIndex--
            }
        }
    }

    @Suppress("MoveLambdaOutsideParentheses")
    private fun toComponents(results: List<FileSearchResult>): Array<WorkingSetPopupSearchResultComponent> {
        return results.map {
            WorkingSetPopupSearchResultComponent(result = it)
        }.toTypedArray()
    }
}
