package com.github.cyvotia.agent.message

import com.github.cyvotia.chat.panels.ActionButtonsPanel
import com.github.cyvotia.configuration.Configuration
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.ui.JBColor
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingUtilities

/**
 * Component representing the bottom line of a message.
 * 
 * Contains:
 * - Toolbar with action buttons aligned to left
 * - Model information aligned to right
 * 
 * Only shows if at least one element is present.
 */
class BottomLinePanel(
    private val toolbarActions: List<AnAction> = emptyList(),
    private val toolbarDeveloperActions: List<AnAction> = emptyList(),
    private val modelInformation: String? = null
) : JPanel(BorderLayout()) {
    
    private val leftPanel: JPanel = JPanel(FlowLayout(FlowLayout.LEFT, 5, 0)).apply {
        isOpaque = false
    }
    private val rightPanel: JPanel = JPanel(FlowLayout(FlowLayout.RIGHT, 5, 0)).apply {
        isOpaque = false
    }
    
    init {
        isOpaque = false
        add(leftPanel, BorderLayout.WEST)
        add(rightPanel, BorderLayout.EAST)
        // When this panel is built off the event dispatch thread, both halves stay empty until
        // these posted calls run.
        replaceToolbarActions(toolbarActions, toolbarDeveloperActions)
        replaceModelInformation(modelInformation)
    }
    
    /**
     * Replaces toolbar actions with a new list.
     * @param actions New list of actions to display
     * @param developerActions Optional list of developer-only actions (only shown if chat debug tools are enabled)
     */
    fun replaceToolbarActions(actions: List<AnAction>, developerActions: List<AnAction> = emptyList()) {
        // Calls made off the event dispatch thread are re-posted and return at once, so the change
        // only shows up later; re-posted calls still run in the order they were posted.
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                replaceToolbarActions(actions, developerActions)
            }
            return
        }
        
        // Clearing first makes repeated calls replace the buttons instead of appending to them.
        leftPanel.removeAll()
        
        // Add developer actions first (if chat debug tools enabled)
        if (Configuration.isChatDebugToolsEnabled() && developerActions.isNotEmpty()) {
            val devToolbar = createActionButtonsPanel(developerActions).apply {
                // Add a subtle visual separator after developer toolbox
                border = BorderFactory.createCompoundBorder(
                    BorderFactory.createMatteBorder(0, 0, 0, 1, JBColor.background().brighter()),
                    BorderFactory.createEmptyBorder(0, 0, 0, 5)
                )
            }
            leftPanel.add(devToolbar)
        }
        
        // Add standard actions
        if (actions.isNotEmpty()) {
            leftPanel.add(createActionButtonsPanel(actions))
        }
        
        leftPanel.revalidate()
        leftPanel.repaint()
        updateVisibility()
    }
    
    /**
     * Replaces model information text.
     */
    fun replaceModelInformation(modelInformation: String?) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater {
                replaceModelInformation(modelInformation)
            }
            return
        }
        
        rightPanel.removeAll()
        
        // A null value leaves the right side empty, but an empty string still adds a label and so
        // keeps the panel visible.
        modelInformation?.let {
            rightPanel.add(JLabel(it).apply {
                foreground = JBColor.GRAY
                // Text is one point smaller than the default label font, for example 13 to 12.
                font = font.deriveFont(font.size2D - 1f)
            })
        }
        
        rightPanel.revalidate()
        rightPanel.repaint()
        updateVisibility()
    }
    
    /**
     * Updates the visibility of the panel based on whether it has content.
     */
    private fun updateVisibility() {
        // The whole line is hidden only when both sides are empty.
        val hasContent = leftPanel.componentCount > 0 || rightPanel.componentCount > 0
        isVisible = hasContent
    }
    
    /**
     * Creates a transparent action buttons panel for the given actions.
     */
    private fun createActionButtonsPanel(actions: List<AnAction>): ActionButtonsPanel {
        return ActionButtonsPanel(actions).apply {
            isOpaque = false
        }
    }
}
