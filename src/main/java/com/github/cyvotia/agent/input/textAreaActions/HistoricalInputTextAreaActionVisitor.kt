/*
 * Lets Up and Down step through earlier inputs when the caret is already at the very start or end
 * of the text, and otherwise moves the caret as usual. The two callbacks report whether an entry
 * was loaded; when they return false, the default caret action runs.
 */
package com.github.cyvotia.agent.input.textAreaActions

import java.awt.event.ActionEvent
import javax.swing.AbstractAction
import javax.swing.text.JTextComponent

class HistoricalInputTextAreaActionVisitor(
    private val tryLoadOlder: () -> Boolean,
    private val tryLoadNewer: () -> Boolean,
) : InputTextAreaActionVisitor {
    override fun addActions(textArea: JTextComponent) {
        textArea.addAction(upAction(textArea), ActionType.UP)
        textArea.addAction(downAction(textArea), ActionType.DOWN)
    }

    private fun upAction(textArea: JTextComponent) = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent?) {
            // Read lazily from the component's standard caret-up action, so the map is only
            // consulted when a fallback is needed.
            val defaultAction by lazy { textArea.actionMap["caret-up"] }
            if (textArea.caretPosition == 0) {
                if (!tryLoadOlder()) {
                    defaultAction.actionPerformed(e)
                }
            } else {
                // If caret-up leaves the caret where it was, the caret was on the first line, for
                // example at position 5 in "hello". Moving it to 0 means the next Up loads
                // history.
                val previousCaretPosition = textArea.caretPosition
                defaultAction.actionPerformed(e)
                // Caret stuck on the first line: jump to the start of the text
                if (previousCaretPosition == textArea.caretPosition) {
                    textArea.caretPosition = 0
                }
            }
        }
    }

    private fun downAction(textArea: JTextComponent) = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent?) {
            val defaultAction by lazy { textArea.actionMap["caret-down"] }
            if (textArea.caretPosition == textArea.text.length) {
                if (!tryLoadNewer()) {
                    defaultAction.actionPerformed(e)
                }
            } else {
                val previousCaretPosition = textArea.caretPosition
                defaultAction.actionPerformed(e)
                // Caret stuck on the last line: jump to the end of the text
                if (previousCaretPosition == textArea.caretPosition) {
                    textArea.caretPosition = textArea.text.length
                }
            }
        }
    }
}
