package com.github.cyvotia.chat.input

import com.github.cyvotia.style.Style

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.GridBagLayout
import java.awt.RenderingHints
import java.awt.geom.Path2D

import javax.swing.JPanel

/**
 * arc is the bottom-corner size in pixels.
 */
class CopilotChatInputToolBarPanel(private val arc:Double = 2.0): JPanel(GridBagLayout()){
    init {
        isOpaque = true
        background = Style.Colors.InputArea.toolBarBackground
        border = Style.Borders.chatInputControlPanelBorder
    }

    companion object {
        // Number of pixels
        private val FIXED_HEIGHT = 40
    }

    /**
     * Layouts may stretch the width, but the height never exceeds 40 pixels.
     */
    override fun getMaximumSize(): Dimension {
        val maximumSize = super.getMaximumSize()
        return Dimension(maximumSize.width, FIXED_HEIGHT)
    }

    override fun paintComponent(graphics: Graphics) {
        // Painting on a copy keeps the antialias hint and color from leaking into later painting.
        // The finally block disposes the copy even if filling fails.
        val g2d = graphics.create() as Graphics2D
        g2d.setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON
        )
        try {
            g2d.color = Style.Colors.InputArea.toolBarBackground
            // The top corners stay square to meet the area above. With width 100, height 40 and
            // arc 2, the right edge stops at y 38 and the bottom is reached at x 98.
            val shape = Path2D.Double().apply {
                moveTo(0.0, 0.0)                              // left - upper corner (sharp)
                lineTo(width.toDouble(), 0.0)                            // top edge to the right - upper corner (sharp)
                lineTo(width.toDouble(), height - arc)                  // right edge down - to the upper corner of the right - lower corner (curved)
                curveTo(width.toDouble(), height - arc, width - arc, height.toDouble(), width - arc, height.toDouble())
                lineTo((arc), height.toDouble())                            // bottom edge to the left - left - lower corner (curved)
                curveTo(arc, height.toDouble(), 0.0, height - arc, 0.0, height - arc)
                lineTo(0.0, 0.0)                              // left edge up - close back to the upper corner (sharp)
                closePath()
            }
            g2d.fill(shape)
        } finally {
            g2d.dispose()
        }
    }
}
