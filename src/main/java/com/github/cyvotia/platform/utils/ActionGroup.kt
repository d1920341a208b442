package com.github.cyvotia.platform.utils

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Constraints
import com.intellij.openapi.actionSystem.DefaultActionGroup

fun DefaultActionGroup.appendSection(vararg actions: AnAction) {
    this.addSection(false, *actions)
}

fun DefaultActionGroup.prependSection(vararg  actions: AnAction) {
    this.addSection(true, *actions)
}

/**
 * Locks on the group so concurrent calls cannot interleave separators and actions.
 */
private fun DefaultActionGroup.addSection(prepend: Boolean, vararg  actions: AnAction) {
    synchronized(this) {
        this.addSeparator()

        for (action in actions) {
            // Duplicates are matched by presentation text. A matched action is skipped, but both
            // separators are still added.
            val existingAction = this.childActionsOrStubs.find { it.templatePresentation.text == action.templatePresentation.text }
            if (existingAction == null) {
                // Each action is inserted FIRST in turn, so prepended actions end up in reverse
                // order.
                if (prepend) {
                    this.add(action, Constraints.FIRST)
                } else {
                    this.add(action, Constraints.LAST)
                }
            }
        }

        this.addSeparator()
    }
}
