package com.github.cyvotia.agent.message.elicitation

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.mcp.agent.lsp.MCPElicitationRequest
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.intellij.ide.ui.laf.darcula.ui.DarculaButtonUI
import com.intellij.ui.ClientProperty
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Inline panel for Elicitation input.
 * Displays form fields for user input with submit and cancel buttons.
 */
class InlineElicitationInputPanel(
    private val request: MCPElicitationRequest,
    private val onSubmit: ((Map<String, Any>) -> Unit)? = null,
    private val onCancel: (() -> Unit)? = null
) : JPanel(BorderLayout()) {

    /**
     * Field state lives in this builder: validation, focus, submitted values and the expanded or
     * collapsed state all come from it.
     */
    private val formBuilder = ElicitationSchemaBuilder(request.requestedSchema)
    private var formPanel: JComponent
    private var buttonPanel: JPanel
    private lateinit var submitButton: JButton
    private lateinit var cancelButton: JButton
    /**
     * Both expand/collapse members are assigned only when needsExpandCollapse() is true. Outside
     * that case they are read only from the button's own listener, so they are set whenever read.
     */
    private lateinit var expandCollapsePanel: JPanel
    private lateinit var expandCollapseButton: JButton

    init {
        isOpaque = false
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(4, 12, 12, 12),
            BorderFactory.createCompoundBorder(
                RoundLineBorder(Style.Colors.CodeBlock.border, 1, true, 4),
                BorderFactory.createEmptyBorder(10, 10, 10, 10)
            )
        )

        // Header with server info and message
        val headerPanel = createHeaderPanel()
        add(headerPanel, BorderLayout.NORTH)

        // Form panel with fields
        formPanel = formBuilder.buildForm()

        // Add form panel and expand/collapse button if needed
        val centerPanel = JPanel(BorderLayout())
        centerPanel.isOpaque = false
        centerPanel.add(formPanel, BorderLayout.CENTER)

        // Add expand/collapse panel if form needs it
        if (formBuilder.needsExpandCollapse()) {
            expandCollapsePanel = createExpandCollapsePanel()
            // Opaque so the panel's background paints behind the "Show more" button.
            expandCollapsePanel.isOpaque = true // Make it opaque so background is visible
            centerPanel.add(expandCollapsePanel, BorderLayout.SOUTH)
        }

        add(centerPanel, BorderLayout.CENTER)

        // Button panel
        buttonPanel = createButtonPanel()
        add(buttonPanel, BorderLayout.SOUTH)
    }

    private fun createHeaderPanel(): JComponent {
        val panel = JPanel()
        panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
        panel.border = JBUI.Borders.emptyBottom(7)
        panel.isOpaque = false

        // MCP Server header: "Input Required - mcp_server_name (MCP Server)"
        val serverLabel = JBLabel("Input Required - ${request.mcpServer} (MCP Server)")
        serverLabel.font = serverLabel.font.deriveFont(java.awt.Font.BOLD, 14f)
        panel.add(serverLabel)
        panel.add(Box.createVerticalStrut(2))

        // Message
        if (request.message.isNotEmpty()) {
            val messageLabel = JBLabel()
            messageLabel.text = request.message
            messageLabel.foreground = Style.Colors.SECONDARY_TEXT
            panel.add(messageLabel)
        }

        return panel
    }

    private fun createButtonPanel(): JPanel {
        val panel = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0))
        panel.isOpaque = false // Transparent - inherits from parent
        // The negative left and bottom insets pull the buttons 7px left and 3px down, so they line
        // up with the form edge.
        panel.border = BorderFactory.createEmptyBorder(1, -7, -3, 0) // Top padding + negative left shift for visual alignment

        // Submit button (primary, with darcula style) - width: 78, height: 30
        submitButton = JButton("Submit").apply {
            ClientProperty.put(this, DarculaButtonUI.DEFAULT_STYLE_KEY, true)
            preferredSize = java.awt.Dimension(78, 30)
            addActionListener { handleSubmit() }
        }

        // Cancel button (secondary) - width: 78, height: 30
        cancelButton = JButton("Cancel").apply {
            preferredSize = java.awt.Dimension(78, 30)
            addActionListener { handleCancel() }
        }

        // Cancel is added first so Submit sits to its right in the left-aligned flow.
        panel.add(cancelButton)
        panel.add(submitButton)

        return panel
    }

    private fun createExpandCollapsePanel(): JPanel {
        // The negative gap of -9 also applies before the first component, pulling the button left
        // along with the -10 left inset below.
        val panel = JPanel(FlowLayout(FlowLayout.LEFT, -9, 0))
        panel.isOpaque = true // Make it opaque to ensure background is painted
        panel.border = BorderFactory.createEmptyBorder(15, -10, 5, 0) // Add padding for spacing

        // Create small "Show more" button
        expandCollapseButton = JButton().apply {
            // The initial label must match the builder's state; keep it in step with
            // updateButtonTextAndIcon().
            if (formBuilder.isFormExpanded()) {
                icon = CopilotIcons.ChevronUp
                text = "Show less"
            } else {
                icon = CopilotIcons.ChevronDown
                text = "Show more"
            }

            foreground = Style.Colors.Elicitation.showMoreOrLess
            isBorderPainted = false
            isContentAreaFilled = false
            isFocusPainted = false
            cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)

            addActionListener { toggleFormExpansion() }
        }

        panel.add(expandCollapseButton)

        return panel
    }

    /**
     * Update button text and icon based on current expansion state
     */
    private fun updateButtonTextAndIcon() {
        if (formBuilder.isFormExpanded()) {
            expandCollapseButton.icon = CopilotIcons.ChevronUp
            expandCollapseButton.text = "Show less"
        } else {
            expandCollapseButton.icon = CopilotIcons.ChevronDown
            expandCollapseButton.text = "Show more"
        }
    }

    /**
     * Toggle form expansion between collapsed and expanded
     */
    private fun toggleFormExpansion() {
        // The builder changes the form's size, so the label is refreshed and the layout
        // revalidated afterwards.
        if (formBuilder.isFormExpanded()) {
            formBuilder.collapseForm()
        } else {
            formBuilder.expandForm()
        }

        // Update button text and icon
        updateButtonTextAndIcon()

        // Revalidate to adjust layout
        revalidate()
        repaint()
    }

    /**
     * Cancel and dispose the form
     */
    fun cancelAndDisposeForm() {
        // Hide the entire panel
        parent.isVisible = false
        // onCancel runs only after the parent container, not this panel, is hidden. The line above
        // needs a non-null parent, so this throws if called before the panel is added.
        onCancel?.invoke()
    }

    private fun handleSubmit() {
        // Validate form
        val errors = formBuilder.validateForm()
        // While any field is invalid, onSubmit is never called and the panel stays visible, so
        // Submit can be pressed again.
        if (errors.isNotEmpty()) {
            // Show validation errors and focus first error field
            formBuilder.focusFirstErrorField()
            return
        }

        // Get form values
        val formData = formBuilder.getFormValues()

        // Call callback if set (triggered by user click)
        onSubmit?.invoke(formData)
    }

    /**
     * Same effect as cancelAndDisposeForm(): hide the parent, then notify.
     */
    private fun handleCancel() {
        // Hide the panel
        parent.isVisible = false
        onCancel?.invoke()
    }
}
