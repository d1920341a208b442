/*
 * Draws one tool-call row: an optional progress message in the centre and a status icon at the
 * right edge, inside a filled rounded background. The companion factories build the status icons
 * that AgentRoundPanel chooses between. The class is open for subclassing.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.openapi.project.Project
import com.intellij.ui.AnimatedIcon

import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D

import javax.swing.BorderFactory
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants

open class AgentToolCallPanel(
    private val project: Project,
    name: String,
    icon: JLabel = runningIcon(),
    progress: String? = null,
) : JPanel(GridBagLayout()) {
    init {
        isOpaque = false
        border = Style.Borders.agentToolCallPanelBorder

        // A single cell at (0,0) takes all spare width, is filled horizontally and is anchored
        // top-left, so the rounded box spans the row's full width without stretching vertically.
        val gbc =
            GridBagConstraints().apply {
                gridx = 0
                gridy = 0
                fill = GridBagConstraints.HORIZONTAL
                weightx = 1.0
                anchor = GridBagConstraints.NORTHWEST
            }

        // Create main content panel with rounded background
        val mainContentPanel = createMainContentPanel(icon, progress)
        add(mainContentPanel, gbc)
    }

    private fun createMainContentPanel(
        icon: JLabel,
        progress: String?,
    ): JPanel =
        object : JPanel(
            BorderLayout(6, 0),
        ) {
            override fun paintComponent(g: Graphics) {
                // Painting on a copy of the Graphics keeps the antialiasing hint and colour change
                // from reaching the caller. The copy is disposed before the superclass paints with
                // the original.
                val g2d = g.create() as Graphics2D
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

                val radius = 5f

                g2d.color = Style.Colors.Message.userMessageBackground
                // The background is filled by hand because the panel is non-opaque, so Swing
                // paints none of its own. The radius of 5 gives the rounded corners.
                g2d.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), radius, radius))
                g2d.dispose()
                super.paintComponent(g)
            }
        }.apply {
            // The panel is non-opaque so that the default square background does not cover the
            // rounded corners drawn in paintComponent.
            isOpaque = false
            border = BorderFactory.createEmptyBorder(4, 6, 4, 6)

            // With no progress message the centre stays empty and only the icon is shown.
            progress?.let {
                val link = ProgressMessageComponent(project)
                val linkComponent = link.createComponent(it)
                add(linkComponent, BorderLayout.CENTER)
            }

            add(icon, BorderLayout.EAST)
        }

    companion object {
        /**
         * Each factory returns a new JLabel, because a Swing component can have only one parent
         * and every row needs its own icon.
         */
        fun runningIcon(): JLabel =
            JLabel(AnimatedIcon.Default(), SwingConstants.LEFT).apply {
                border = BorderFactory.createEmptyBorder(0, 3, 0, 0)
            }

        fun completedIcon(): JLabel =
            JLabel(AllIcons.General.InspectionsOK).apply {
                toolTipText = "completed"
            }

        fun errorIcon(): JLabel =
            JLabel(AllIcons.General.Error).apply {
                toolTipText = "error"
            }

        fun cancelledIcon(): JLabel =
            JLabel(AllIcons.Actions.Cancel).apply {
                toolTipText = "cancelled"
            }
    }
}
