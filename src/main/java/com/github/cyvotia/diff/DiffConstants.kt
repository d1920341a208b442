/*
 * Holds the shared colors, text-attribute key names and a highlighter layer number for diff
 * display, grouped in nested objects. Each color is a JBColor pairing a light-theme value with a
 * dark-theme value, so callers get the shade for the current theme without checking it.
 */
package com.github.cyvotia.diff

import com.intellij.ui.JBColor
import java.awt.Color

object DiffConstants {
    object Colors {
        private const val CURRENT_LINE_LIGHT = 0x40888888
        private const val CURRENT_LINE_DARK = 0x40AAAAAA

        private const val NEW_LINE_LIGHT = 0x5000BB00
        private const val NEW_LINE_DARK = 0x4000C000

        private const val DELETED_LINE_LIGHT = 0x40D00000  // Red for deleted blocks
        private const val DELETED_LINE_DARK = 0x30FF0000   // Red for deleted blocks dark

        /**
         * The packed ints go through JBColor's int constructor, where the first argument serves
         * light themes and the second serves dark ones.
         */
        val CURRENT_LINE = JBColor(CURRENT_LINE_LIGHT, CURRENT_LINE_DARK)
        val NEW_LINE = JBColor(NEW_LINE_LIGHT, NEW_LINE_DARK)
        val DELETED_LINE = JBColor(DELETED_LINE_LIGHT, DELETED_LINE_DARK)

        /**
         * Accept and discard each have a base shade and a brighter hover shade, and the button
         * text stays white in either theme.
         */
        val ACCEPT_BUTTON = JBColor(Color(80, 170, 100), Color(60, 180, 80))
        val ACCEPT_BUTTON_HOVER = JBColor(Color(90, 185, 110), Color(70, 200, 90))
        val DISCARD_BUTTON = JBColor(Color(220, 80, 95), Color(220, 60, 75))
        val DISCARD_BUTTON_HOVER = JBColor(Color(235, 100, 115), Color(240, 80, 95))
        val BUTTON_TEXT_COLOR = JBColor(Color.WHITE, Color.WHITE)

        val TOOLBAR_BG = JBColor(Color(248, 248, 248), Color(40, 40, 40))
        val TOOLBAR_BUTTON_BG = JBColor(Color(255, 255, 255), Color(50, 50, 50))
        val TOOLBAR_BUTTON_HOVER = JBColor(Color(220, 220, 225), Color(80, 80, 85))
        val TOOLBAR_TEXT_COLOR = JBColor(Color(60, 60, 60), Color(200, 200, 200))
    }

    object TextAttributeKeys {
        const val DIFF_CURRENT_LINE = "DIFF_CURRENT_LINE"
        const val DIFF_NEW_LINE = "DIFF_NEW_LINE"
    }

    object Layers {
        const val DIFF_HIGHLIGHT_LAYER = 5500
    }
}
