package com.github.cyvotia.agent.input.textAreaActions

import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.Action

abstract class LinkedAction : AbstractAction() {
    // The action this one replaced in the action map
    var prev: Action? = null

    /**
     * Does nothing when no earlier binding was replaced.
     */
    protected fun performOrigin(e: ActionEvent?) {
        prev?.actionPerformed(e)
    }
}
