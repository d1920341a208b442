package com.github.cyvotia.ui

import com.intellij.ide.ui.laf.darcula.DarculaUIUtil

import java.awt.Color

import javax.swing.border.Border

object BorderFactory {
    /**
     * Evaluated once, on first use of BorderFactory, and kept afterwards.
     */
    val DEFAULT_COLOR: Color = DarculaUIUtil.getOutlineColor(true, false)

    const val DEFAULT_THICKNESS = 1

    /**
     * Creates and returns a line border with the specified color and thickness.
     *
     * @param color  the color for the border
     * @param thickness  the thickness of the border
     * @return the Border object
     *
     */
    fun createLineBorder(color: Color = DEFAULT_COLOR, thickness: Int = DEFAULT_THICKNESS): Border {
        // The full name is required because this object shadows javax.swing.BorderFactory. An
        // unqualified call would resolve to this method and recurse.
        return javax.swing.BorderFactory.createLineBorder(color, thickness)
    }
}
