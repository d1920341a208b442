/*
 * Builds a rounded card for one coding-agent pull request from a CodingAgentMessageRequest: a
 * header strip with an icon and the title, then a body with a shortened description and two
 * clickable text links. The init block assembles everything once, nesting the header and body
 * inside a bordered background panel, so the card shows the request as it was at construction.
 * Each link calls back into this class: one opens the request's prLink in the browser, the other
 * shows a tool window found by id in the given project.
 */
package com.github.cyvotia.agent.message.codingAgent

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.github.codingAgent.lsp.CodingAgentMessageRequest
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Font

import javax.swing.BorderFactory
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.Icon
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Card-style panel for a Copilot Coding Agent pull request.
 * Shows a header with the title and a body with the description and action links.
 */
class CodingAgentMessagePanel(
    private val request: CodingAgentMessageRequest,
    private val project: Project
) : JPanel(BorderLayout()) {

    /**
     * CORNER_RADIUS is shared by the card border and the header clip so the header fill follows
     * the card outline; TOOL_WINDOW_ID must equal the id the tool window is registered under, or
     * the job-list link does nothing.
     */
    companion object {
        private const val MAX_DESCRIPTION_LENGTH = 100
        private const val TOOL_WINDOW_ID = "GitHub Coding Agent Jobs"
        private const val CORNER_RADIUS = 8
    }

    init {
        // Non-opaque so whatever is behind the card shows through the 12-pixel empty margin around
        // it.
        isOpaque = false
        border = BorderFactory.createEmptyBorder(12, 12, 12, 12)

        val contentPanel = createBackgroundPanel()
        add(contentPanel, BorderLayout.CENTER)
    }

    private fun createBackgroundPanel(): JPanel {
        val panel = JPanel(BorderLayout()).apply {
            isOpaque = false
            background = Style.Colors.CodingAgent.panelBackground
            border = RoundLineBorder(
                Style.Colors.CodingAgent.panelBorder,
                1,
                true,
                CORNER_RADIUS
            )
        }

        // Main content area
        val mainPanel = JPanel(BorderLayout()).apply {
            isOpaque = false
        }

        // Header with title
        val headerPanel = createHeaderPanel()
        mainPanel.add(headerPanel, BorderLayout.NORTH)

        // Body with description and links
        val bodyPanel = createBodyPanel()
        mainPanel.add(bodyPanel, BorderLayout.CENTER)

        panel.add(mainPanel, BorderLayout.CENTER)

        return panel
    }

    private fun createHeaderPanel(): JPanel {
        val panel = object : JPanel(BorderLayout()) {
            override fun paintComponent(g: java.awt.Graphics) {
                // Paints on a copy of the Graphics so the clip and antialias hint do not carry
                // into super.paintComponent or child painting; the copy is disposed before the
                // super call.
                val g2d = g.create() as java.awt.Graphics2D
                g2d.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
                
                // Create clip shape for top rounded corners only
                val clip = java.awt.geom.RoundRectangle2D.Float(
                    0f, 0f,
                    width.toFloat(), (height.toFloat() + CORNER_RADIUS),
                    (CORNER_RADIUS * 2).toFloat(), (CORNER_RADIUS * 2).toFloat()
                )
                // The clip rectangle reaches CORNER_RADIUS below the panel, so its lower rounded
                // corners fall outside the filled area; for a 300x40 header the clip is 300x48
                // with a 16-pixel arc, leaving only the top two corners rounded and the bottom
                // edge square.
                g2d.clip(clip)
                
                g2d.color = background
                g2d.fillRect(0, 0, width, height)
                g2d.dispose()
                
                // Because the panel is non-opaque, Swing's default update does not refill the
                // background here, so the rounded fill painted above is kept.
                super.paintComponent(g)
            }
        }.apply {
            isOpaque = false
            background = Style.Colors.CodingAgent.headerBackground
            // The outer border draws a 1-pixel bottom line in the card border colour to separate
            // header from body; the inner empty border pads the content.
            border = BorderFactory.createCompoundBorder(
                JBUI.Borders.customLine(Style.Colors.CodingAgent.panelBorder, 0, 0, 1, 0),
                JBUI.Borders.empty(8, 12, 8, 12)
            )
        }

        val contentPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false
        }

        // Icon
        val iconLabel = JBLabel().apply {
            icon = CopilotIcons.PullRequest
            border = JBUI.Borders.emptyRight(6)
        }

        // Title
        val titleLabel = JBLabel(request.title).apply {
            font = font.deriveFont(Font.PLAIN, 13f)
            foreground = Style.Colors.CodingAgent.titleForeground
        }

        contentPanel.add(iconLabel)
        contentPanel.add(titleLabel)
        panel.add(contentPanel, BorderLayout.WEST)

        return panel
    }

    private fun createBodyPanel(): JPanel {
        val panel = JPanel().apply {
            // A vertical BoxLayout stacks the description above the links; both children set
            // LEFT_ALIGNMENT so they line up on the left edge.
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            isOpaque = false
            border = JBUI.Borders.empty(8, 12, 4, 12)
        }

        // Description
        val descriptionPanel = createDescriptionPanel()
        panel.add(descriptionPanel)

        // Links section
        val linksPanel = createLinksPanel()
        panel.add(linksPanel)

        return panel
    }

    private fun createDescriptionPanel(): JPanel {
        val panel = JPanel(BorderLayout()).apply {
            isOpaque = false
            alignmentX = JComponent.LEFT_ALIGNMENT
        }

        // Counts characters of the raw text: a 150-character description becomes its first 100
        // characters plus "...", 103 in all, while 100 or fewer pass unchanged.
        val truncated = if (request.description.length > MAX_DESCRIPTION_LENGTH) {
            request.description.take(MAX_DESCRIPTION_LENGTH) + "..."
        } else {
            request.description
        }

        // Wrapping the text in HTML lets the label wrap over several lines and apply the 18px line
        // height.
        val descriptionLabel = JBLabel(
            "<html><body style='line-height: 18px;'>${truncated}</body></html>"
        ).apply {
            font = font.deriveFont(Font.PLAIN, 13f)
            foreground = Style.Colors.CodingAgent.descriptionForeground
        }

        panel.add(descriptionLabel, BorderLayout.CENTER)

        return panel
    }

    private fun createLinksPanel(): JPanel {
        val panel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false
            alignmentX = JComponent.LEFT_ALIGNMENT
        }

        // Open in Browser link with external link icon
        val browserLink = createActionLink(
            text = "Open in Browser",
            icon = AllIcons.Ide.External_link_arrow,
            action = { handleOpenBrowser() }
        )
        panel.add(browserLink)

        // Spacing
        panel.add(Box.createHorizontalStrut(16))

        // Open Job List link
        val jobViewLink = createActionLink(
            text = "Open Job List",
            icon = null,
            action = { handleOpenJobsView() }
        )
        panel.add(jobViewLink)

        return panel
    }

    /**
     * Only the text label gets the mouse listener, so clicking the optional trailing icon does not
     * run the action.
     */
    private fun createActionLink(text: String, icon: Icon?, action: () -> Unit): JPanel {
        val linkPanel = JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
            isOpaque = false
            border = JBUI.Borders.empty(6, 0, 6, 0)
        }

        // Text label
        val textLabel = JBLabel(text).apply {
            font = font.deriveFont(Font.PLAIN, 13f)
            foreground = Style.Colors.CodingAgent.linkForeground
            cursor = java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR)
            addMouseListener(object : java.awt.event.MouseAdapter() {
                override fun mouseClicked(e: java.awt.event.MouseEvent) {
                    action()
                }

                override fun mouseEntered(e: java.awt.event.MouseEvent) {
                    // Hover darkens the current colour; mouseExited resets to the style colour
                    // instead of brightening, so repeated enter and exit cannot drift the colour.
                    foreground = foreground.darker()
                }

                override fun mouseExited(e: java.awt.event.MouseEvent) {
                    foreground = Style.Colors.CodingAgent.linkForeground
                }
            })
        }
        linkPanel.add(textLabel)

        if (icon != null) {
            val iconLabel = JBLabel(icon)
            linkPanel.add(iconLabel)
        }

        return linkPanel
    }

    private fun handleOpenBrowser() {
        BrowserUtil.browse(request.prLink)
    }

    private fun handleOpenJobsView() {
        // getToolWindow returns null when no tool window with this id exists in the project, and
        // the click then does nothing.
        val toolWindow = ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)
        if (toolWindow != null) {
            toolWindow.show()
        }
    }
}
