/*
 * Lays out action buttons in a centered row with no gaps. Both the constructor list and later
 * replacements go through addAction, and update asks each button to refresh its own state.
 */
package com.github.cyvotia.chat.panels

import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JPanel
import javax.swing.SwingUtilities

class ActionButtonsPanel(
    actions: List<AnAction> = listOf()
) : JPanel(FlowLayout(FlowLayout.CENTER, 0, 0)) {
    init {
        actions.forEach { addAction(it) }
    }

    fun addAction(action: AnAction) {
        actionButton(action).apply {
            isEnabled = true
            border = BorderFactory.createEmptyBorder(0, 4, 0, 0)
        }.also { add(it) }
    }

    fun update() {
        components.filterIsInstance<ActionButton>().forEach { it.update() }
    }

    fun replaceToolbarActions(actions: List<AnAction>) {
        // Swing components must be changed on the event dispatch thread, so a call from any other
        // thread reschedules itself there and returns at once.
        if (!SwingUtilities.isEventDispatchThread())
            return SwingUtilities.invokeLater { replaceToolbarActions(actions) }

        removeAll()
        actions.forEach { addAction(it) }
        revalidate()
        repaint()
    }
}
