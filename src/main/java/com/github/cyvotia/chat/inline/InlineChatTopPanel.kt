/*
 * Lays out one row: the inline chat input panel in column 0, stretched horizontally by weightx
 * 1.0, and a close button in column 1, kept at its natural size and anchored top-right.
 */
package com.github.cyvotia.chat.inline

import com.github.cyvotia.chat.input.CopilotInputBorderFocusListener
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.actionButton
import com.intellij.openapi.editor.Editor
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.BorderFactory
import javax.swing.JPanel

class InlineChatTopPanel(
    chatInputPanel: InlineChatInputPanel,
    editor: Editor
) : JPanel(GridBagLayout()) {

    private val chatInputConstraints = GridBagConstraints().apply {
        gridx = 0
        gridy = 0
        fill = GridBagConstraints.HORIZONTAL
        anchor = GridBagConstraints.CENTER
        weightx = 1.0
    }
    private val actionButtonConstraints = GridBagConstraints().apply {
        gridx = 1
        gridy = 0
        fill = GridBagConstraints.NONE
        anchor = GridBagConstraints.NORTHEAST
    }

    /**
     * The close action is bound to the editor passed in; the empty border adds 10 px above the
     * button and 8 px to its left.
     */
    val closeButton = actionButton(CloseInlineChatAction(editor)).apply {
        border = BorderFactory.createEmptyBorder(10, 8, 0, 0)
    }

    init {
        // The panel has no outer padding, and its background comes from the shared inline chat
        // style.
        border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
        background = Style.Colors.InlineChat.background

        add(chatInputPanel, chatInputConstraints)
        add(closeButton, actionButtonConstraints)

        // Add focus listener to chatInputPanel.inputComponent
        chatInputPanel.inputComponent.addFocusListener(CopilotInputBorderFocusListener(chatInputPanel))
    }
}
