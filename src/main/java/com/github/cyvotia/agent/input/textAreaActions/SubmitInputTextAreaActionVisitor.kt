/*
 * Binds Enter on an input text component to the onSubmit callback, with no popup check, so each
 * Enter press calls it.
 */
package com.github.cyvotia.agent.input.textAreaActions

import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.text.JTextComponent

class SubmitInputTextAreaActionVisitor(
    private val onSubmit: () -> Unit = {},
) : InputTextAreaActionVisitor {
    override fun addActions(textArea: JTextComponent) {
        textArea.addAction(enterAction(), ActionType.ENTER)
    }

    private fun enterAction(): AbstractAction {
        return object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                onSubmit()
            }
        }
    }
}
