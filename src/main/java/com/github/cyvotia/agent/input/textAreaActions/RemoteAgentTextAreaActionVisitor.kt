/*
 * Routes the Up, Down, Enter and Tab keys of an input text component to the popup controller for
 * RemoteAgentListItem entries. Each action comes from linkedAction and asks the controller on
 * every key press whether the popup is on. Highlighting and selection take over the keys only
 * then; otherwise the event goes to performOrigin.
 */
package com.github.cyvotia.agent.input.textAreaActions

import com.github.cyvotia.chat.input.PopupController
import com.github.cyvotia.chat.input.agent.RemoteAgentListItem
import java.awt.event.ActionEvent
import javax.swing.Action
import javax.swing.text.JTextComponent

class RemoteAgentTextAreaActionVisitor(
    private val remoteAgentPopupController: PopupController<RemoteAgentListItem>,
) : InputTextAreaActionVisitor {

    override fun addActions(textArea: JTextComponent) {
        textArea.addAction(upAction(), ActionType.UP)
        textArea.addAction(downAction(), ActionType.DOWN)
        textArea.addAction(enterAction(), ActionType.ENTER)
        textArea.addAction(tabAction(), ActionType.TAB)
    }

    private fun upAction(): Action = linkedAction { remoteAgentPopupController.highlightPrevious() }

    private fun downAction(): Action = linkedAction { remoteAgentPopupController.highlightNext() }

    private fun enterAction(): Action = linkedAction { remoteAgentPopupController.select() }

    /**
     * Tab reuses a new Enter action, so either key selects the highlighted item.
     */
    private fun tabAction(): Action = enterAction()

    // Runs the popup action while the popup is shown, otherwise falls back to the original key binding.
    private fun linkedAction(action: () -> Unit): LinkedAction =
        object : LinkedAction() {
            override fun actionPerformed(e: ActionEvent) {
                // This is read at key press time, so the same bound action serves both popup
                // states.
                if (remoteAgentPopupController.isPopupEnabled()) {
                    action.invoke()
                } else {
                    performOrigin(e)
                }
            }
        }
}
