/*
 * Lays out a centered horizontal row of action buttons, each one enabled and placed in the order
 * it was added.
 */
package com.github.cyvotia.agent.edit.panels

import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.actionSystem.AnAction
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.JPanel

class ActionButtonsPanel(actions: List<AnAction> = mutableListOf()) : JPanel(FlowLayout(FlowLayout.CENTER, 0, 0)) {
    init {
        actions.forEach { addAction(it) }
    }

    fun addAction(action: AnAction) {
        val actionButton = actionButton(action)
        actionButton.isEnabled = true

        // The FlowLayout is built with zero gaps, so this 4-pixel left-only empty border is the
        // only spacing between buttons.
        actionButton.border = BorderFactory.createEmptyBorder(0, 4, 0, 0)

        add(actionButton)
    }
}
