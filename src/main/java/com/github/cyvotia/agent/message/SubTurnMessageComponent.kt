package com.github.cyvotia.agent.message

import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import com.intellij.ui.RoundedLineBorder
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import javax.swing.BorderFactory

/**
 * Component for rendering SubTurn message content.
 * Displays nested content with slightly different styling
 * to indicate the content is from a subagent execution.
 */
class SubTurnMessageComponent(
    project: Project,
    private val subTurnContent: MessageContent.SubTurn
) : AbstractMessageComponent(project) {

    init {
        // Apply slightly different styling to indicate this is subagent content
        // Use a subtle border and background to visually distinguish subagent messages
        isOpaque = false
        // The outer empty border spaces the frame from its neighbours. The rounded line uses the
        // same color as the content background. All sizes are scaled with JBUI for HiDPI.
        border = BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(JBUI.scale(8), JBUI.scale(12), JBUI.scale(8), JBUI.scale(12)),
            RoundedLineBorder(
                Style.Colors.SubAgent.subTurnBackground,
                JBUI.scale(8),
                JBUI.scale(1)
            )
        )

        // Make the content column background distinct
        messageContentPanel.apply {
            // Must be opaque or the background color is not painted.
            isOpaque = true
            background = Style.Colors.SubAgent.subTurnBackground
        }

        // Renders once now. The listener below re-renders the full contents on every change and
        // ignores the old and new values.
        renderContents(subTurnContent.contents)

        // Add the content panel in the center
        add(messageContentPanel, BorderLayout.CENTER)

        // Re-render when the contents change
        subTurnContent.addContentsChangeListener { _, _ ->
            renderContents(subTurnContent.contents)
        }
    }
}
