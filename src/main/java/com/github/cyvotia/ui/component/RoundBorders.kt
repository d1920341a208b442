package com.github.cyvotia.ui.component

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints

import javax.swing.SwingConstants
import javax.swing.border.EmptyBorder
import javax.swing.border.LineBorder

/**
 * Padding of top/left/bottom/right pixels with a one-pixel rounded outline of color drawn around
 * it; an arc as wide as the content gives a circle, as around avatars. verticalAlignment
 * (SwingConstants.TOP or CENTER) places a square outline of the component's width at the top or
 * in the middle of a taller component; null outlines the whole component.
 */
class RoundEmptyBorder(
    val color: Color,
    val arc: Int,
    top: Int,
    left: Int,
    bottom: Int,
    right: Int,
    val verticalAlignment: Int? = null,
) : EmptyBorder(top, left, bottom, right) {

    override fun paintBorder(c: Component?, g: Graphics?, x: Int, y: Int, width: Int, height: Int) {
        if (g == null) return
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = color
            val shapeHeight = if (verticalAlignment == null) height else minOf(width, height)
            val shapeY = when (verticalAlignment) {
                SwingConstants.CENTER -> y + (height - shapeHeight) / 2
                else -> y
            }
            g2.drawRoundRect(x, shapeY, width - 1, shapeHeight - 1, arc, arc)
        } finally {
            g2.dispose()
        }
    }

    override fun isBorderOpaque(): Boolean = false
}

/**
 * A line border whose corners are rounded with the given arc when roundedCorners is set.
 */
class RoundLineBorder(
    color: Color,
    thickness: Int = 1,
    roundedCorners: Boolean = false,
    val arc: Int = DEFAULT_ARC,
) : LineBorder(color, thickness, roundedCorners) {

    override fun paintBorder(c: Component?, g: Graphics?, x: Int, y: Int, width: Int, height: Int) {
        if (g == null || thickness <= 0) return
        if (!roundedCorners) {
            super.paintBorder(c, g, x, y, width, height)
            return
        }
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = lineColor
            g2.stroke = BasicStroke(thickness.toFloat())
            // The stroke is centred on the path, so the path sits half a line inside the bounds.
            val half = thickness / 2
            g2.drawRoundRect(x + half, y + half, width - thickness, height - thickness, arc, arc)
        } finally {
            g2.dispose()
        }
    }

    override fun getBorderInsets(c: Component?, insets: Insets): Insets {
        insets.set(thickness, thickness, thickness, thickness)
        return insets
    }

    companion object {
        const val DEFAULT_ARC = 8
    }
}
