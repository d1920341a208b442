/*
 * Text area that serves as the inline chat prompt. It adds two key bindings, set up once in init.
 * Escape closes the inline chat that owns the panel. Every modifier-bearing keyboard shortcut the
 * active keymap gives to "EditorDeleteLine" is bound to a local action that erases from the
 * previous line break up to the caret.
 */
package com.github.cyvotia.chat.inline

import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.keymap.KeymapManager
import com.intellij.ui.components.JBTextArea
import java.awt.event.ActionEvent
import java.awt.event.KeyEvent
import javax.swing.AbstractAction
import javax.swing.BorderFactory
import javax.swing.KeyStroke

class InlineChatInputComponent(inlineChatInputPanel: InlineChatInputPanel) : JBTextArea() {
    private val closeOnEscapeAction = object : AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            // The panel's inlineChatComponent is read when Escape is pressed, not when the binding
            // is made.
            InlineChatService.closeInlineChat(inlineChatInputPanel.inlineChatComponent)
        }
    }

    // removes the text from the start of the caret line (including the preceding line break) up to the caret
    private val deleteLineAction = object: AbstractAction() {
        override fun actionPerformed(e: ActionEvent) {
            val currentOffset = caretPosition
            val currentLine = getLineOfOffset(currentOffset)
            var startOffset = getLineStartOffset(currentLine)

            ApplicationManager.getApplication().runWriteAction {
                if (currentLine > 0) {
                    startOffset = getLineEndOffset(currentLine - 1) - 1
                }
                text = text.removeRange(startOffset, currentOffset)
                // The caret goes back to where the removed range began.
                setCaretPosition(startOffset)
            }
        }
    }

    init {
        isOpaque = false
        isFocusable = true
        lineWrap = true
        wrapStyleWord = true
        // explicitly set font
        font = com.github.cyvotia.ui.Font.medium
        border = BorderFactory.createEmptyBorder(8, 5, 8, 5)

        // override esc
        actionMap.put("closeOnEscape", closeOnEscapeAction)
        // This goes into the component's focused input map, so Escape only closes the chat while
        // the text area has focus.
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "closeOnEscape")

        // support the editor's delete line shortcuts that use modifiers
        val keymap = KeymapManager.getInstance().activeKeymap
        // The keymap is checked for the action id before its shortcuts are asked for.
        val hasDeleteLineAction = keymap.actionIds.any { it == "EditorDeleteLine" }
        if (hasDeleteLineAction) {
            val shortcutList = KeymapManager.getInstance().activeKeymap.getShortcuts("EditorDeleteLine")
            for (shortcutItem in shortcutList) {
                if (shortcutItem is KeyboardShortcut) {
                    val keyStroke = shortcutItem.firstKeyStroke
                    // Only the first keystroke of each shortcut is bound. Shortcuts without
                    // modifiers are skipped, so plain keys still type text.
                    if (keyStroke.modifiers != 0) {
                        actionMap.put("deleteLine", deleteLineAction)
                        inputMap.put(keyStroke, "deleteLine")
                    }
                }
            }
        }
    }
}
