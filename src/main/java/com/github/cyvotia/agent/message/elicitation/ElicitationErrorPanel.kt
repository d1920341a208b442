/*
 * Builds a read-only error box that is shown in place of an elicitation form and includes the
 * message of the given exception. The init block puts a padded, rounded red outline around a
 * rounded background panel. That panel holds the content built by createErrorPanel. The content
 * stacks two rows: an icon beside a bold title, and below them a wrapped message indented so it
 * lines up under the title.
 */
package com.github.cyvotia.agent.message.elicitation

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.message.elicitation.common.RoundedBackgroundPanel
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTextArea

/**
 * Error panel displayed when the elicitation form cannot be shown because of
 * invalid or unsupported schema configuration from MCP servers.
 *
 * Displays an error icon with an error title and a detailed
 * error message to guide users on how to resolve the issue.
 */
class ElicitationErrorPanel(private val exception: Exception) : JPanel(BorderLayout()) {

    companion object {
        private const val ICON_WIDTH = 16
        private const val ICON_SPACING = 8
        /**
         * The outline and the background panel share this radius so their corners match.
         */
        private const val RADIUS = 8
    }

    init {
        // Leaving the panel non-opaque lets the parent show through outside the rounded corners.
        isOpaque = false

        // The outer empty border adds a 4px top and bottom margin and a 12px side margin outside
        // the drawn outline.
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(4, 12, 4, 12),
            RoundLineBorder(
                Style.Colors.errorBorder,
                1,
                roundedCorners = true,
                RADIUS
            )
        )

        val backgroundPanel = RoundedBackgroundPanel(
            Style.Colors.errorBackground,
            RADIUS
        )
        val errorPanel = createErrorPanel()
        backgroundPanel.add(errorPanel, BorderLayout.CENTER)

        add(backgroundPanel, BorderLayout.CENTER)
    }

    private fun createErrorPanel(): JComponent {
        val errorPanel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            border = JBUI.Borders.empty()
        }

        val firstRowPanel = JPanel(BorderLayout())
        firstRowPanel.isOpaque = false
        // A Y_AXIS BoxLayout aligns children by alignmentX, so both rows use LEFT_ALIGNMENT to
        // keep their left edges together.
        firstRowPanel.alignmentX = JPanel.LEFT_ALIGNMENT

        // Zero FlowLayout gaps keep the icon flush, so its only spacing is its right border. In
        // WEST it takes its preferred width, and the title fills the rest.
        val leftPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0))
        leftPanel.isOpaque = false

        val errorIconLabel = JBLabel().apply {
            icon = CopilotIcons.Error
            border = JBUI.Borders.emptyRight(ICON_SPACING)
        }

        val errorTitleLabel = JBLabel("Unable to display elicitation request form").apply {
            font = font.deriveFont(Font.BOLD, 13.0f)
        }

        leftPanel.add(errorIconLabel)

        firstRowPanel.add(leftPanel, BorderLayout.WEST)
        firstRowPanel.add(errorTitleLabel, BorderLayout.CENTER)

        errorPanel.add(firstRowPanel)

        errorPanel.add(Box.createVerticalStrut(4))

        val secondRowPanel = JPanel(BorderLayout())
        secondRowPanel.isOpaque = false
        secondRowPanel.alignmentX = JPanel.LEFT_ALIGNMENT

        val errorMessageText = "The form schema from the MCP server contains invalid or unsupported configuration. " +
            "Please check the server implementation or contact the server provider: ${exception.message}"
        // A JTextArea provides word wrapping. It is made non-editable, transparent and borderless
        // so it reads like a label.
        val errorMessageArea = JTextArea(errorMessageText).apply {
            isOpaque = false
            isEditable = false
            lineWrap = true
            wrapStyleWord = true
            foreground = Style.Colors.SECONDARY_TEXT
            font = errorTitleLabel.font.deriveFont(Font.PLAIN, 13.0f)
            border = null
        }

        // This gives 16 + 8 = 24px, the icon width plus its right spacing, which puts the message
        // under the title text.
        val leftMargin = ICON_WIDTH + ICON_SPACING
        secondRowPanel.border = JBUI.Borders.emptyLeft(leftMargin)

        secondRowPanel.add(errorMessageArea, BorderLayout.CENTER)

        errorPanel.add(secondRowPanel)

        return errorPanel
    }
}
