package com.github.cyvotia.ui.component

import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText

import java.awt.event.ActionEvent

import javax.swing.AbstractAction
import javax.swing.JComponent
import javax.swing.KeyStroke

private const val EXECUTE_ACTION = "executeAction"

/**
 * Makes the button reachable with Tab and clickable with Enter or Space, like the mouse.
 */
private fun JComponent.makeKeyboardAccessible(click: () -> Unit) {
    isFocusable = true
    inputMap.put(KeyStroke.getKeyStroke("ENTER"), EXECUTE_ACTION)
    inputMap.put(KeyStroke.getKeyStroke("SPACE"), EXECUTE_ACTION)
    actionMap.put(EXECUTE_ACTION, object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) = click()
    })
}

/**
 * An icon button for an action that can also be focused and pressed from the keyboard.
 */
class KeyboardAccessibleActionButton(action: AnAction) : ActionButton(
    action,
    action.templatePresentation.clone(),
    ActionPlaces.UNKNOWN,
    ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
) {
    init {
        makeKeyboardAccessible { click() }
    }
}

/**
 * A button with icon and text for an action that can also be focused and pressed from the
 * keyboard.
 */
class KeyboardAccessibleActionButtonWithText(action: AnAction) : ActionButtonWithText(
    action,
    action.templatePresentation.clone(),
    ActionPlaces.UNKNOWN,
    ActionToolbar.DEFAULT_MINIMUM_BUTTON_SIZE
) {
    init {
        makeKeyboardAccessible { click() }
    }
}
