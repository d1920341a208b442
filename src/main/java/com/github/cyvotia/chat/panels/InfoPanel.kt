package com.github.cyvotia.chat.panels

import com.github.cyvotia.style.Style
import com.intellij.icons.AllIcons
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.RenderingHints
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * InfoPanel class represents a panel with an information icon and content.
 */
open class InfoPanel: JPanel(GridBagLayout()) {
    private val color: Color = JBUI.CurrentTheme.Banner.INFO_BACKGROUND

    init {
        border = Style.Borders.infoPanelBorder
        background = color
        isOpaque = true

        // content() is called from this init block, so an override runs before the subclass's own
        // properties are initialized.
        add(JLabel(AllIcons.General.BalloonInformation), leftConstraint())
        add(content(), rightConstraint())
    }

    /**
     * This function returns the content of the panel.
     * It can be overridden in subclasses to provide specific content.
     * @return The content component of the panel.
     */
    open fun content(): Component {
        return JLabel()
    }

    /**
     * This function creates a [GridBagConstraints] object for the left side of the panel.
     * @return GridBagConstraints for the left side.
     */
    private fun leftConstraint() = GridBagConstraints().apply {
        weightx = 0.0
        gridwidth = 1
        gridx = 0
        // The icon sits at the top left and keeps its natural width. weightx 0 leaves all extra
        // width to the content.
        anchor = GridBagConstraints.FIRST_LINE_START
        insets = Insets(0, 0, 0, 8)
    }

    /**
     * This function creates a [GridBagConstraints] object for the right side.
     * @return GridBagConstraints for the right side.
     */
    private fun rightConstraint() = GridBagConstraints().apply {
        fill = GridBagConstraints.HORIZONTAL
        weightx = 1.0
        gridwidth = GridBagConstraints.REMAINDER
        gridx = 1
    }

    /**
     * @param g The [Graphics] object used to render the component.
     */
    override fun paintComponent(g: Graphics) {
        // Painting goes to a copy so the antialiasing hint and color don't leak into the caller's
        // Graphics. The copy is disposed after use.
        val g2d = g.create() as Graphics2D
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g2d.color = color
        g2d.fillRect(0, 0, width, height)
        g2d.dispose()
    }
}
