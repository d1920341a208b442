package com.github.cyvotia.nes.actions

import com.github.cyvotia.nes.handlers.NextEditSuggestionsKeyboardHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.project.DumbAware

/**
 * Escape key action that is only active when Next Edit Suggestions popup is visible
 */
class NextEditSuggestionsEscapeAction :
    EditorAction(EscapeHandler()),
    DumbAware {

    /**
     * Runs only while the base class reports the popup visible, and hands Escape to the keyboard
     * handler.
     */
    private class EscapeHandler : NextEditSuggestionsActionHandler() {
        override fun handleAction(handler: NextEditSuggestionsKeyboardHandler, editor: Editor) {
            handler.handleEscapeKey(editor)
        }
    }
}
