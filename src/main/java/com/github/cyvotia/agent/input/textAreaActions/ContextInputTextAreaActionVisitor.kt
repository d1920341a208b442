/*
 * Routes Up, Down and Enter to the context popup while it is enabled, and otherwise passes them on
 * to whatever action each key replaced. Typing a space closes an open popup.
 */
package com.github.cyvotia.agent.input.textAreaActions

import com.github.cyvotia.context.ContextPopupController
import java.awt.event.ActionEvent
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import javax.swing.text.JTextComponent

class ContextInputTextAreaActionVisitor(
    private val contextPopupController: ContextPopupController,
) : InputTextAreaActionVisitor {

    override fun addActions(textArea: JTextComponent) {
        // These are LinkedActions, so addAction uses them as they are and only sets their prev.
        textArea.addAction(upAction(), ActionType.UP)
        textArea.addAction(downAction(), ActionType.DOWN)
        textArea.addAction(enterAction(), ActionType.ENTER)

        // Close the context popup when a space is typed
        textArea.addKeyListener(object : KeyAdapter() {
            override fun keyTyped(e: KeyEvent) {
                if (e.keyChar == ' ') {
                    if (contextPopupController.isPopupEnabled()) {
                        contextPopupController.close()
                    }
                }
            }
        })
    }

    /**
     * Wraps a popup step so it runs only while the popup is enabled. When the popup is not
     * enabled, performOrigin forwards the event to the action this one replaced in the map, so
     * ordinary caret movement or other handlers keep working.
     */
    private inline fun linkedAction(crossinline action: () -> Unit): LinkedAction {
        return object : LinkedAction() {
            override fun actionPerformed(e: ActionEvent?) {
                if (contextPopupController.isPopupEnabled()) {
                    action()
                } else {
                    performOrigin(e)
                }
            }
        }
    }

    private fun upAction() = linkedAction { contextPopupController.highlightPrevious() }

    private fun downAction() = linkedAction { contextPopupController.highlightNext() }

    private fun enterAction() = linkedAction { contextPopupController.select() }
}
