/*
 * Lays out the banner above a code block diff: the given action buttons sit on the east side and
 * the view toggle on the west, over a transparent background with the styled diff banner border.
 */
package com.github.cyvotia.chat.message.codeblock.diff

import com.github.cyvotia.style.Style
import com.intellij.openapi.actionSystem.impl.ActionButton

import java.awt.BorderLayout

import javax.swing.JComponent
import javax.swing.JPanel

class DiffControlsComponent(
    actionButtons: Array<ActionButton>,
    private val toggleDiffComponent: JComponent,
) : JPanel(BorderLayout()) {
    init {
        isOpaque = false
        border = Style.Borders.codeBlockDiffBannerBorder

        // Buttons keep their array order in a JPanel with its default FlowLayout.
        val buttonPanel = JPanel().apply {
            actionButtons.forEach { button ->
                add(button)
            }
        }

        // Forced visible, so a toggle passed in hidden still shows in the banner.
        toggleDiffComponent.isVisible = true

        val viewChangerPanel = JPanel().apply {
            add(toggleDiffComponent)
        }

        add(buttonPanel, BorderLayout.EAST)
        add(viewChangerPanel, BorderLayout.WEST)
    }
}
