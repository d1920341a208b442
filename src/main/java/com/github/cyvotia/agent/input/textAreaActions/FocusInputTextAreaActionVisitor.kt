/*
 * Makes Tab and Shift+Tab move keyboard focus to the next or previous component instead of
 * inserting a tab.
 */
package com.github.cyvotia.agent.input.textAreaActions

import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.text.JTextComponent

object FocusInputTextAreaActionVisitor : InputTextAreaActionVisitor {
    override fun addActions(textArea: JTextComponent) {
        textArea.addAction(tabAction(textArea), ActionType.TAB)
        textArea.addAction(shiftTabAction(textArea), ActionType.SHIFT_TAB)
    }

    /**
     * addAction wraps this in a LinkedAction that runs it and then the replaced action, so an
     * earlier Tab binding still fires after focus moves.
     */
    private fun tabAction(textArea: JTextComponent) = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent?) {
            textArea.transferFocus()
        }
    }

    private fun shiftTabAction(textArea: JTextComponent) = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent?) {
            textArea.transferFocusBackward()
        }
    }
}
