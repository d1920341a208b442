/*
 * Binds Shift+Enter to insert a line break at the caret.
 */
package com.github.cyvotia.agent.input.textAreaActions

import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.text.JTextComponent

object NewlineInputTextAreaActionVisitor : InputTextAreaActionVisitor {
    override fun addActions(textArea: JTextComponent) {
        textArea.addAction(newlineAction(textArea), ActionType.NEWLINE)
    }

    private fun newlineAction(textArea: JTextComponent) = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent?) {
            val previousPosition = textArea.caretPosition

            // Rebuilds the whole text around the caret, then puts the caret one past the inserted
            // break. For example, caret 3 in "abcdef" gives "abc\ndef" with the caret at 4.
            textArea.text = textArea.text.substring(0, textArea.caretPosition) +
                "\n" +
                textArea.text.substring(textArea.caretPosition)

            textArea.caretPosition = previousPosition + 1
        }
    }
}
