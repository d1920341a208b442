package com.github.cyvotia.agent.message.elicitation

import com.github.cyvotia.agent.message.elicitation.common.RoundedBackgroundPanel
import com.github.cyvotia.mcp.agent.lsp.MCPElicitationRequest
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Readonly panel showing the submitted information with transparent background.
 * Used after the user has submitted the elicitation form to display the submitted content.
 */
class ReadonlyElicitationSubmitPanel(
    private val request: MCPElicitationRequest,
    private val submittedData: Map<String, Any?>
) : JPanel(BorderLayout()) {

    companion object {
        /**
         * Matches the radius of 8 given to the RoundLineBorder below, so the background fill
         * follows the border's corners.
         */
        private const val RADIUS = 8
    }

    init {
        isOpaque = false
        // Border: outer transparent padding, inner visible rounded border
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(4, 12, 12, 12),
            RoundLineBorder(Style.Colors.CodeBlock.border, 1, true, RADIUS)
        )

        // Main container with rounded background
        val backgroundPanel = RoundedBackgroundPanel(
            Style.Colors.Elicitation.submitPanelBackground,
            RADIUS
        )

        // Header with server info and message
        val headerPanel = createHeaderPanel()
        backgroundPanel.add(headerPanel, BorderLayout.NORTH)

        // Content panel showing the submitted fields and values
        val contentPanel = createContentPanel()
        backgroundPanel.add(contentPanel, BorderLayout.CENTER)

        add(backgroundPanel, BorderLayout.CENTER)
    }

    private fun createHeaderPanel(): JComponent {
        val panel = JPanel()
        panel.layout = BoxLayout(panel, BoxLayout.Y_AXIS)
        panel.border = JBUI.Borders.emptyBottom(10)
        panel.isOpaque = false

        // Input Completed header: "Input Completed - mcp_server_name (MCP Server)"
        val serverLabel = JBLabel("Input Completed - ${request.mcpServer} (MCP Server)")
        serverLabel.font = serverLabel.font.deriveFont(java.awt.Font.BOLD, 14f)
        serverLabel.foreground = Style.Colors.PRIMARY_TEXT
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

    private fun createContentPanel(): JComponent {
        val contentPanel = JPanel(GridBagLayout())
        contentPanel.isOpaque = false

        // Calculate the maximum label width to align all values
        val maxLabelWidth = calculateMaxLabelWidth()

        // Add each submitted field and its value
        var row = 0
        // One constraints object is reused for every cell and mutated per column. The insets are
        // reset after each row so the next label does not inherit the value column's 8px left gap.
        val constraints = GridBagConstraints().apply {
            fill = GridBagConstraints.HORIZONTAL
            insets = JBUI.insets(2, 0)
            weighty = 0.0 // Prevent vertical expansion
        }

        // Iterate through the schema properties and show only submitted fields
        for ((fieldName, fieldSchemaObj) in request.requestedSchema.properties) {
            // Schema entries that are not maps are skipped.
            @Suppress("UNCHECKED_CAST")
            val fieldSchema = fieldSchemaObj as? Map<String, Any> ?: continue
            // Fields missing from submittedData or null there are not shown. Row advances only for
            // shown fields, so the grid has no gaps. calculateMaxLabelWidth() must use this same
            // filter.
            val fieldValue = submittedData[fieldName] ?: continue // Skip fields with null values

            val fieldTitle = fieldSchema["title"] as? String ?: fieldName

            // Format the value for display
            val valueText = formatDisplayValue(fieldValue, fieldSchema)

            // Label (left column) - left aligned
            constraints.apply {
                gridx = 0
                gridy = row
                weightx = 0.0
                anchor = GridBagConstraints.NORTHWEST
            }
            val labelComponent = JBLabel("$fieldTitle:").apply {
                font = font.deriveFont(java.awt.Font.PLAIN, 13f)
                foreground = Style.Colors.SECONDARY_TEXT
                // A fixed label width lines up every value in one column. The height is still
                // taken from the label's own size.
                preferredSize = Dimension(maxLabelWidth, preferredSize.height)
                minimumSize = Dimension(maxLabelWidth, minimumSize.height)
                horizontalAlignment = JBLabel.LEFT
            }
            contentPanel.add(labelComponent, constraints)

            // Value (right column)
            constraints.apply {
                gridx = 1
                weightx = 1.0
                insets = JBUI.insets(2, 8, 2, 0)
            }
            val valueComponent = JBLabel(valueText).apply {
                font = font.deriveFont(java.awt.Font.PLAIN, 13f)
                foreground = Style.Colors.SECONDARY_TEXT
            }
            contentPanel.add(valueComponent, constraints)
            constraints.insets = JBUI.insets(2, 0) // Reset insets

            row++
        }

        return contentPanel
    }

    /**
     * Calculate the maximum width of label texts to align all values
     */
    private fun calculateMaxLabelWidth(): Int {
        var maxWidth = 0
        val tempLabel = JBLabel()
        // Measured with the same plain 13pt font the labels use; change both together.
        val fontMetrics = tempLabel.getFontMetrics(tempLabel.font.deriveFont(java.awt.Font.PLAIN, 13f))

        for ((fieldName, fieldSchemaObj) in request.requestedSchema.properties) {
            @Suppress("UNCHECKED_CAST")
            val fieldSchema = fieldSchemaObj as? Map<String, Any> ?: continue
            // Same skip rules as createContentPanel(), so only labels that are shown affect the
            // width.
            val fieldValue = submittedData[fieldName] ?: continue

            val fieldTitle = fieldSchema["title"] as? String ?: fieldName
            val labelText = "$fieldTitle:"

            val width = fontMetrics.stringWidth(labelText)
            maxWidth = maxOf(maxWidth, width)
        }

        // Add a small padding
        return maxWidth + 10
    }

    /**
     * Format the value for display based on its type
     */
    private fun formatDisplayValue(value: Any, fieldSchema: Map<*, *>? = null): String {
        return when (value) {
            is Boolean -> if (value) "true" else "false"
            is String -> value
            is Number -> {
                // Check if it's an integer field
                val fieldType = fieldSchema?.get("type") as? String
                // For integer fields, the value goes through toInt(), so 3.0 shows as "3" and 3.7
                // as "3".
                if (fieldType == "integer") {
                    value.toInt().toString()
                } else {
                    value.toString()
                }
            }
            is List<*> -> {
                // Join array values with comma and space
                value.joinToString(", ")
            }
            else -> value.toString()
        }
    }
}
