/*
 * Creates a KeyboardAccessibleActionButtonWithText for the given action and exposes it typed as
 * ActionButtonWithText.
 */
package com.github.cyvotia.ui.component

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButtonWithText

fun actionButtonWithText(action: AnAction): ActionButtonWithText {
    return KeyboardAccessibleActionButtonWithText(action)
}
