/*
 * Paints a label in a fixed monospaced font. When the whole text is wider than the label, it drops
 * characters from the start and adds a leading ellipsis, so the end of the text stays visible.
 */
package com.github.cyvotia.ui.component

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger

import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints

import javax.swing.JLabel

class TruncateLeftLabel(text: String?, private val log: Logger = GitHubLogger(TruncateLeftLabel::class.java)) :
    JLabel(text) {
    init {
        font = Font("JetBrains Mono", Font.PLAIN, font.size)
    }

    override fun paintComponent(g: Graphics) {
        val g2d = g as Graphics2D
        val fontMetrics = g2d.getFontMetrics()

        g2d.setRenderingHint(
            RenderingHints.KEY_TEXT_ANTIALIASING,
            RenderingHints.VALUE_TEXT_ANTIALIAS_ON
        )
        var finalText = ""
        try {
            finalText = if (fontMetrics.stringWidth(getText()) > getWidth()) {
                // Estimate how many trailing characters fit, leaving room for the leading ellipsis
                val chars = fontMetrics.charsWidth(getText().toCharArray(), 0, getText().length)
                // This is a proportional estimate. For example, 40 characters measuring 400 px in
                // a 200 px label give 20 visible characters, and startIndex 40 - 20 + 3 = 23
                // leaves 17 characters after the three dots.
                val visibleChars = getText().length * getWidth() / chars
                val startIndex = getText().length - visibleChars + 3
                // When the estimate leaves no characters to show, an empty string is drawn
                // instead.
                if (startIndex < getText().length) {
                    "..." + getText().substring(startIndex)
                } else {
                    ""
                }
            } else {
                getText()
            }
        } catch (e: Exception) {
            log.warn("Failed to paint component: $e")
        } finally {
            // Runs even after a caught exception, so whatever finalText holds is still drawn,
            // which is the empty string if computing it failed. The baseline is raised by the font
            // descent.
            g2d.drawString(finalText, 0, getHeight() - fontMetrics.getDescent())
        }
    }
}
