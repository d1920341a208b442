/*
 * Paints a solid rounded rectangle behind a BorderLayout panel that has 10-pixel padding. Child
 * components lay out inside that padding and draw over the fill.
 */
package com.github.cyvotia.agent.message.elicitation.common

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.JPanel
import kotlin.math.max

class RoundedBackgroundPanel(
    private val backgroundColor: Color,
    private val cornerRadius: Int
) : JPanel(java.awt.BorderLayout()) {
    
    init {
        // Turning opacity off keeps Swing from filling the square corners, so they stay
        // see-through around the rounded shape.
        isOpaque = false
        border = BorderFactory.createEmptyBorder(10, 10, 10, 10)
    }

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        val g2d = g.create() as Graphics2D
        
        // Enable anti-aliasing for smooth corners
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        
        // Draw rounded rectangle background
        g2d.color = backgroundColor
        val inset = 1f
        // The shape is inset one pixel on each side and its arc shrinks by one, never below zero;
        // for example, 200×50 with radius 12 gives a 198×48 rectangle at (1,1) with arc 11.
        g2d.fill(RoundRectangle2D.Float(
            inset,
            inset,
            width - 2 * inset,
            height - 2 * inset,
            max(0f, cornerRadius - inset),
            max(0f, cornerRadius - inset)
        ))
        
        g2d.dispose()
    }
}
