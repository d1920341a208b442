package com.github.cyvotia.nes.actions

import com.github.cyvotia.nes.handlers.NextEditSuggestionsKeyboardHandler
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorAction
import com.intellij.openapi.project.DumbAware

/**
 * Tab key action that is only active when Next Edit Suggestions popup is visible
 */
class NextEditSuggestionsTabAction :
    EditorAction(TabHandler()),
    DumbAware {

    /**
     * Runs only while the base class reports the popup visible, and hands Tab to the keyboard
     * handler.
     */
    private class TabHandler : NextEditSuggestionsActionHandler() {
        override fun handleAction(handler: NextEditSuggestionsKeyboardHandler, editor: Editor) {
            handler.handleTabKey(editor)
        }
    }
}
