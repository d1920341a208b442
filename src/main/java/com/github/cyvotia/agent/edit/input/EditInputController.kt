/*
 * Binds Swing key actions on a prompt text area so arrow keys, Enter, Tab and their Shift forms
 * drive an open template popup, walk the session's input history, or move the caret and focus as
 * usual. The popup check always comes first, so while it is shown the Up, Down, Enter and Tab keys
 * belong to it. The draft text is kept in step with the session controller through updateInput,
 * which forwards only changed values and remembers the last one in lastInput. Submitting trims
 * non-blank text, clears the area and the stored draft, then hands the text to onSubmit.
 */
package com.github.cyvotia.agent.edit.input

import com.github.cyvotia.agent.edit.session.SessionController
import com.github.cyvotia.chat.session.InputHistoryResult
import com.github.cyvotia.template.PromptTemplatePopupController
import com.intellij.ui.components.JBTextArea
import java.awt.event.ActionEvent
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.KeyStroke

internal class EditInputController(
    private val textArea: JBTextArea,
    private val editSessionController: SessionController,
    private val promptTemplatePopupController: PromptTemplatePopupController,
    val onSubmit: (String) -> Unit,
) {

    /**
     * Seeded from the session's saved draft so updateInput can skip calls that would not change
     * it; null means no draft.
     */
    private var lastInput: String? = editSessionController.getSessionInput()

    init {
        // Restores a saved draft into the area; with a null draft the area keeps whatever text it
        // already had.
        lastInput?.let {
            textArea.text = it
        }

        textArea.actionMap.put("upAction", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                if (promptTemplatePopupController.isPopupEnabled) {
                    promptTemplatePopupController.highlightPrevious()
                } else if (textArea.caretPosition == 0) {
                    // History is consulted only when the caret is at offset 0. Any result other
                    // than Success falls back to the normal caret-up action.
                    when (val result = editSessionController.session.history.older(textArea.text)) {
                        is InputHistoryResult.Success -> {
                            textArea.text = result.input
                            // The caret returns to the start so a further Up press keeps walking
                            // back through history.
                            textArea.caretPosition = 0
                        }

                        else -> {
                            textArea.actionMap.get("caret-up").actionPerformed(e)
                        }
                    }
                } else {
                    // If caret-up did not move the caret, it is on the first line, so it jumps to
                    // offset 0 and the next Up reaches history; e.g. a caret at 5 on a single line
                    // stays at 5 and then becomes 0.
                    val previousCaretPosition = textArea.caretPosition
                    textArea.actionMap.get("caret-up").actionPerformed(e)
                    if (previousCaretPosition == textArea.caretPosition) {
                        textArea.caretPosition = 0
                    }
                }
            }
        })
        textArea.actionMap.put("downAction", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                if (promptTemplatePopupController.isPopupEnabled) {
                    promptTemplatePopupController.highlightNext()
                } else if (textArea.caretPosition == textArea.text.length) {

                    // Mirrors Up at the end of the text: a newer entry replaces the text,
                    // EndOfHistory empties it, and NotAPreviousInput falls back to ordinary
                    // caret-down.
                    when (val result = editSessionController.session.history.newer(textArea.text)) {
                        is InputHistoryResult.Success -> {
                            textArea.text = result.input
                            // The caret goes to the end so a further Down press keeps moving
                            // forward through history.
                            textArea.caretPosition = textArea.text.length
                        }

                        InputHistoryResult.EndOfHistory -> {
                            textArea.text = ""
                        }

                        InputHistoryResult.NotAPreviousInput -> {
                            textArea.actionMap.get("caret-down").actionPerformed(e)
                        }
                    }
                } else {
                    // Same first-line trick for the last line: when caret-down cannot move, the
                    // caret jumps to the end so the next Down reaches history.
                    val previousCaretPosition = textArea.caretPosition
                    textArea.actionMap.get("caret-down").actionPerformed(e)
                    if (previousCaretPosition == textArea.caretPosition) {
                        textArea.caretPosition = textArea.text.length
                    }
                }
            }
        })
        // Plain Enter never inserts a line break; it confirms the popup choice or submits, and
        // line breaks come from Shift+Enter.
        textArea.actionMap.put("enterAction", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                if (promptTemplatePopupController.isPopupEnabled) {
                    promptTemplatePopupController.select()
                } else {
                    submit()
                }
            }
        })
        textArea.actionMap.put("tabAction", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                if (promptTemplatePopupController.isPopupEnabled) {
                    promptTemplatePopupController.select()
                } else {
                    // With no popup, Tab moves focus away instead of inserting a tab character.
                    textArea.transferFocus()
                }
            }
        })
        textArea.actionMap.put("shiftTabAction", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                textArea.transferFocusBackward()
            }
        })
        textArea.actionMap.put("newlineAction", object : AbstractAction() {
            override fun actionPerformed(e: ActionEvent) {
                // Replacing the text resets the caret, so the old offset is saved first; e.g. "ab"
                // with the caret at 1 becomes a, newline, b with the caret at 2.
                val previousPosition = textArea.caretPosition

                // Insert a new line at the current caret position
                textArea.text =
                    textArea.text.substring(0, textArea.caretPosition) + "\n" + textArea.text.substring(textArea.caretPosition)

                // Move the caret to the new position (just after the newline)
                textArea.caretPosition = previousPosition + 1
            }
        })

        // Bind the keystrokes to the actions
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), "upAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), "downAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "enterAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0), "tabAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK), "shiftTabAction")
        textArea.inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.SHIFT_DOWN_MASK), "newlineAction")
    }

    fun submit() {
        // Blank text or a locked session makes this a no-op that leaves the typed text in place.
        if (textArea.text.isNotBlank() && editSessionController.isUnlocked(editSessionController.session)) {
            val input = textArea.text.trim()
            textArea.text = ""
            // Clears the stored draft, which reaches the session controller only if a draft was
            // recorded.
            updateInput(null)
            // onSubmit runs last, after the area and draft are already cleared.
            onSubmit(input)
        }
    }

    fun stop() {
        editSessionController.stopActiveResponses(false)
    }

    fun updateInput(input: String?) {
        // Equality check skips redundant session updates; the same string passed twice is
        // forwarded once.
        if (input != lastInput) {
            lastInput = input
            editSessionController.updateInput(input)
        }
    }
}
