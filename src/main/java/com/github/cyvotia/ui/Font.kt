package com.github.cyvotia.ui

import com.intellij.util.ui.JBUI

import javax.swing.JLabel

/**
 * The plug-in's font sizes, all derived from the IDE's label font. Getters, not stored values: each
 * read follows the current label font and UI scale.
 */
object Font {
    val medium: java.awt.Font get() = sized(0)
    val large: java.awt.Font get() = sized(2)
    val xLarge: java.awt.Font get() = sized(4)
    val xxLarge: java.awt.Font get() = sized(8)

    /**
     * The label font grown by delta scaled pixels; 0 gives the label font itself.
     */
    private fun sized(delta: Int): java.awt.Font {
        val base: java.awt.Font = JBUI.Fonts.label()
        return if (delta == 0) base else base.deriveFont(base.size2D + JBUI.scale(delta))
    }
}

/**
 * The same font in bold, keeping family and size.
 */
fun bold(font: java.awt.Font): java.awt.Font = font.deriveFont(font.style or java.awt.Font.BOLD)

/**
 * The width in pixels of this text drawn in the given font.
 */
fun String.widthForFont(font: java.awt.Font): Int = JLabel().getFontMetrics(font).stringWidth(this)
