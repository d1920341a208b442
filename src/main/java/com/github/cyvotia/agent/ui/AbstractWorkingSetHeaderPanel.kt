package com.github.cyvotia.agent.ui

import com.intellij.openapi.application.runInEdt
import com.intellij.ui.components.JBLabel

import java.awt.FlowLayout

import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.SwingConstants

/**
 * Abstract base class for working set header panels.
 * Contains common logic for managing the working set label and toolbar.
 */
abstract class AbstractWorkingSetHeaderPanel(protected open val vm: AbstractCopilotWorkingSetViewModel) : JPanel() {
    protected val label = JBLabel().apply {
        verticalAlignment = SwingConstants.CENTER
    }
    protected val toolbarPanel = JPanel().apply {
        layout = FlowLayout(FlowLayout.RIGHT, 0, 0)
    }
    protected abstract val acceptAllButton: JButton
    protected abstract val discardAllButton: JButton

    protected var workingSetCount = 0

    /**
     * Updates the label displaying working set information.
     * Should be called when the working set changes.
     * To be implemented by concrete subclasses.
     */
    protected abstract fun updateLabel()

    /**
     * Updates the toolbar.
     * To be implemented by concrete subclasses.
     */
    protected abstract fun updateToolbar()

    /**
     * Called when an item is added to the working set.
     * Updates count and UI components.
     */
    private fun onItemAdded() {
        workingSetCount++
        updateLabel()
        updateToolbar()
        revalidate()
        repaint()
    }

    /**
     * Called when an item is removed from the working set.
     * Updates count and UI components.
     */
    private fun onItemRemoved() {
        workingSetCount--
        updateLabel()
        updateToolbar()
        revalidate()
        repaint()
    }

    /**
     * Subscribes to working set events to update count and UI.
     */
    protected fun subscribeToWorkingSetEvents() {
        // Seeds the count from the view model's current size. The ItemAdded and ItemRemoved
        // handlers below only shift it by one, so this baseline must be taken before they start
        // firing.
        workingSetCount = vm.itemsCount

        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemAdded) {
            onItemAdded()
        }

        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemRemoved) {
            onItemRemoved()
        }

        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdated) { _, _ ->
            runInEdt {
                updateToolbar()
                revalidate()
                repaint()
            }
        }

        vm.subscribe(AbstractCopilotWorkingSetViewModel.Topic.ItemUpdateResolved) {
            updateToolbar()
            revalidate()
            repaint()
        }
    }

    /**
     * Initializes the common UI layout.
     */
    protected fun initializeUI() {
        layout = java.awt.BorderLayout()
        alignmentX = LEFT_ALIGNMENT
        border = BorderFactory.createEmptyBorder(0, 0, 5, 0)

        val labelPanel = JPanel(java.awt.BorderLayout()).apply {
            add(label, java.awt.BorderLayout.CENTER)
            border = BorderFactory.createEmptyBorder()
            // A zero preferred width gives the label only the space BorderLayout leaves after the
            // toolbar, so long text is cut off instead of widening the header.
            preferredSize = java.awt.Dimension(0, preferredSize.height)
        }
        // Fixed at the size measured here, so the toolbar is not squeezed by the label; later
        // toolbar changes do not update it.
        toolbarPanel.minimumSize = toolbarPanel.preferredSize

        add(labelPanel, java.awt.BorderLayout.CENTER)
        add(toolbarPanel, java.awt.BorderLayout.EAST)
    }
}
