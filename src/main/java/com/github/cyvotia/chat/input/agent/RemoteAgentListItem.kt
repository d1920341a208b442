/*
 * Shows one remote agent as a row, with its input text on the left and its description on the
 * right in a label of computed width. Hovering over the description, and only the description,
 * shows a tooltip with the full text wrapped to that same width.
 */
package com.github.cyvotia.chat.input.agent

import com.github.cyvotia.chat.agent.RemoteAgent
import com.github.cyvotia.chat.agent.asInput
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.maximumSize
import com.github.cyvotia.ui.component.minimumSize
import com.github.cyvotia.ui.component.preferredSize
import java.awt.BorderLayout
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import kotlinx.html.p
import kotlinx.html.stream.createHTML
import kotlinx.html.style

data class RemoteAgentListItem(private val remoteAgent: RemoteAgent, private val maxWidth: Int) : JPanel(BorderLayout()) {
    /**
     * The trailing space is part of the text handed back as input; the visible name label trims it
     * off.
     */
    val inputText: String = "${remoteAgent.asInput} "

    val slug: String
        get() = remoteAgent.slug

    private val agentName: JLabel = JLabel(inputText.trim())

    /**
     * This is the room left beside the name, but never under 200; with maxWidth 300 and a 150-wide
     * name, 150 is raised to 200.
     */
    private val agentDescriptionWidth = 200.coerceAtLeast(maxWidth - agentName.preferredSize.width)

    private val agentDescription =
        JLabel(remoteAgent.description).apply {
            minimumSize(agentDescriptionWidth)
            maximumSize(agentDescriptionWidth)
            preferredSize(agentDescriptionWidth)
            border = BorderFactory.createEmptyBorder(0, 20, 0, 0)
            foreground = Style.Colors.SECONDARY_TEXT
        }

    override fun getToolTipText(event: MouseEvent?): String? {
        if (event == null) return null

        val p = event.point
        // convert from panel coords to the description label's coords
        p.x -= agentDescription.x
        p.y -= agentDescription.y

        // contains expects coordinates relative to the label itself, which is why the point was
        // shifted first.
        return if (agentDescription.contains(p)) {
            "<html>" + createHTML().p {
                // Giving the paragraph the label's width makes the HTML tooltip wrap at that width
                // instead of growing into one long line.
                style = "margin-top:0; width:${agentDescriptionWidth}px"
                +remoteAgent.description
            }
        } else {
            null
        }
    }

    init {
        add(agentName, BorderLayout.WEST)
        add(agentDescription, BorderLayout.EAST)
    }
}
