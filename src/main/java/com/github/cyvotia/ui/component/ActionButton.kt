/*
 * Wraps construction of KeyboardAccessibleActionButton so callers receive it typed as
 * ActionButton.
 */
package com.github.cyvotia.ui.component

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.impl.ActionButton

fun actionButton(action: AnAction): ActionButton {
    return KeyboardAccessibleActionButton(action)
}
