/*
 * Lays out a toolbar row: a centre panel holds the optional left component on the west side and a
 * button section on the east side. The button section adds the actions in the order given.
 */
package com.github.cyvotia.agent.edit.session.component

import com.github.cyvotia.chat.panels.ActionButtonsPanel
import com.github.cyvotia.style.Style
import com.intellij.openapi.actionSystem.AnAction

import java.awt.BorderLayout
import java.awt.Component

import javax.swing.JPanel

class EditSessionToolBarComponent(
    var leftComponent: Component? = null,
    vararg actions: AnAction,
) : JPanel(BorderLayout()) {
    /**
     * Exposed so EditSessionComponent can find and refresh the ActionButton children.
     */
    val toolbarActionSection = ActionButtonsPanel()

    init {
        actions.forEach { toolbarActionSection.addAction(it) }
        toolbarActionSection.border = Style.Borders.toolBarActionButtonPanelBorder

        add(
            JPanel(BorderLayout()).apply {
                add(toolbarActionSection, BorderLayout.EAST)
                leftComponent?.let { add(it, BorderLayout.WEST) }
            },
            BorderLayout.CENTER,
        )
        border = Style.Borders.toolBarBorder
    }
}
