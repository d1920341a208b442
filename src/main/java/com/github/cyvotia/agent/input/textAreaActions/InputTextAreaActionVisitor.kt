/*
 * Visitors install key actions on a text component through addAction, which chains each new action
 * ahead of the one previously stored under its key.
 */
package com.github.cyvotia.agent.input.textAreaActions

import java.awt.event.ActionEvent
import javax.swing.Action
import javax.swing.JComponent
import javax.swing.text.JTextComponent

interface InputTextAreaActionVisitor {
    fun addActions(textArea: JTextComponent)
}

fun LinkedAction(action: Action): LinkedAction {
    // Reuses a LinkedAction as it is, and wraps any other action so that it runs first and then
    // the replaced one.
    return action as? LinkedAction ?: object : LinkedAction() {
        override fun actionPerformed(e: ActionEvent?) {
            action.actionPerformed(e)
            performOrigin(e)
        }
    }
}

fun JComponent.addAction(action: Action, actionType: ActionType) {
    val currentAction = LinkedAction(action)
    currentAction.prev = actionMap[actionType.key]

    actionMap.put(actionType.key, currentAction)
    inputMap.put(actionType.keyStroke, actionType.key)
}
