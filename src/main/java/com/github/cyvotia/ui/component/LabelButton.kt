package com.github.cyvotia.ui.component

import java.awt.Cursor
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import javax.swing.JLabel
import javax.swing.SwingConstants

/**
 * A label drawn as a button: centred text, a hand cursor and, when opaque, a background with the
 * rounded corners of its RoundEmptyBorder (square without one). Clicks are handled by the caller
 * through mouse listeners.
 */
class LabelButton(text: String) : JLabel(text, SwingConstants.CENTER) {
    init {
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        isFocusable = true
    }

    override fun paintComponent(g: Graphics) {
        if (isOpaque) {
            val g2 = g.create() as Graphics2D
            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = background
                val arc = (border as? RoundEmptyBorder)?.arc ?: 0
                g2.fillRoundRect(0, 0, width, height, arc, arc)
            } finally {
                g2.dispose()
            }
        }
        // The UI paints only text and icon here; the background was filled above with its corners.
        ui?.paint(g, this)
    }
}
