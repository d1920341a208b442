/*
 * Builds a transparent panel holding the Tab key icon and the hint text, centred with a scaled 6
 * px gap. The panel paints its own rounded fill and border, then the labels are drawn over them.
 */
package com.github.cyvotia.nes.ui

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.style.Style
import com.intellij.util.ui.JBUI

import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The small hint shown at the bottom of the editor when the next edit suggestion lies outside the
 * visible area: pressing Tab scrolls to it.
 */
class NextEditSuggestionsJumpPopupComponent : JPanel(FlowLayout(FlowLayout.CENTER, JBUI.scale(6), 0)) {
    init {
        isOpaque = false
        border = JBUI.Borders.empty(4, 10)
        add(JLabel(CopilotIcons.KeyboardTab))
        add(JLabel(TEXT))
    }

    override fun paintComponent(g: Graphics) {
        // Works on a copy, so the antialiasing hint and colours set here do not leak into the
        // labels painted afterwards.
        val g2 = g.create() as Graphics2D
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            val arc = JBUI.scale(8)
            g2.color = background
            // Insetting by one pixel keeps the right and bottom edges of the border inside the
            // component.
            g2.fillRoundRect(0, 0, width - 1, height - 1, arc, arc)
            g2.color = Style.Colors.NextEditSuggestions.borderLine
            g2.drawRoundRect(0, 0, width - 1, height - 1, arc, arc)
        } finally {
            g2.dispose()
        }
        // isOpaque is false, so the super call paints no background over the rounded corners.
        super.paintComponent(g)
    }

    companion object {
        private const val TEXT = "Tab to jump to the next edit suggestion"
    }
}
