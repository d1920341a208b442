/*
 * Base panel that wraps an input component in a transparent, borderless scroll pane that scrolls
 * only vertically, inside a rounded border; init creates scrollPane but never adds it to this
 * panel.
 */
package com.github.cyvotia.agent.ui

import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.RoundLineBorder

import java.awt.Dimension
import java.awt.LayoutManager

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane

abstract class AbstractCopilotInputPanelWrapper(
    component: JComponent,
    layout: LayoutManager? = null
) : JPanel(layout) {
    protected val scrollPane: JScrollPane

    init {
        this.isOpaque = false
        this.border = RoundLineBorder(Style.Colors.InputArea.background, 1, true, 4)

        this.scrollPane = JScrollPane(component).apply {
            this.border = BorderFactory.createEmptyBorder()
            this.verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
            this.horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            this.isOpaque = false
            // The viewport is made non-opaque too, otherwise it would paint its own background
            // over the transparent panel.
            this.viewport.isOpaque = false
            // A minimum height of 60 keeps some input visible when a layout shrinks the pane.
            this.minimumSize = Dimension(0, 60)
        }
    }
}
