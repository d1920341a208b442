/*
 * Base panel for a working set, with a header on top and the item list in a scroll pane that grows
 * with the list up to 300 by 150, then scrolls. Subclasses supply the view model and both panels,
 * and must call initializeUI once these exist, since it reads them and subscribes to item count
 * changes.
 */
package com.github.cyvotia.agent.ui

import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Dimension

import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.JScrollPane

abstract class AbstractCopilotWorkingSetPanel(val project: Project) : JPanel() {
    abstract val workingSetViewModel: AbstractCopilotWorkingSetViewModel

    protected abstract val headerPanel: AbstractWorkingSetHeaderPanel
    protected abstract val itemListPanel: AbstractWorkingSetItemListPanel

    /**
     * Lazy, so the abstract itemListPanel is read on first use rather than during this base
     * constructor.
     */
    val scrollPane: JBScrollPane by lazy {
        JBScrollPane(itemListPanel).apply {
            isOpaque = false
            viewport.isOpaque = false
            border = JBUI.Borders.empty()
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
        }
    }

    protected fun initializeUI() {
        layout = BorderLayout()
        border = BorderFactory.createEmptyBorder(10, 10, 10, 10)

        add(headerPanel, BorderLayout.NORTH)
        add(scrollPane, BorderLayout.CENTER)

        // Resize the scroll pane whenever the number of items changes
        workingSetViewModel.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemCountChanged) {
            // runInEdt moves the resize onto the event dispatch thread, where Swing sizes must
            // change.
            runInEdt {
                updateScrollPaneSize()
            }
        }
    }

    /**
     * Update the size of the scroll panel
     */
    private fun updateScrollPaneSize() {
        // Example: a list preferring 250 by 400 yields 250 by 150, so the list scrolls vertically.
        val preferredWidth = itemListPanel.preferredSize.width.coerceAtMost(300)
        val preferredHeight = itemListPanel.preferredSize.height.coerceAtMost(150)

        scrollPane.minimumSize = Dimension(preferredWidth, preferredHeight)
        // Preferred equals minimum, so the layout gives the pane exactly this size.
        scrollPane.preferredSize = scrollPane.minimumSize

        // Revalidate reruns the layout with the new sizes, and repaint redraws the result.
        revalidate()
        repaint()
    }
}
