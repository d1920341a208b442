package com.github.cyvotia.nes.actions

import com.github.cyvotia.nes.handlers.NextEditSuggestionsKeyboardHandler
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler

/**
 * Abstract base class for Next Edit Suggestions action handlers
 */
abstract class NextEditSuggestionsActionHandler : EditorActionHandler() {

    /**
     * The action is enabled only while the suggestion popup is visible for this editor, so Tab and
     * Escape act on it only then.
     */
    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext): Boolean {
        val nesHandler = NextEditSuggestionsKeyboardHandler.getInstance()
        return nesHandler.isNesPopupVisible(editor)
    }

    /**
     * Returning true runs the action inside a command, so its edits form one undoable step.
     */
    override fun executeInCommand(editor: Editor, dataContext: DataContext): Boolean {
        return true
    }

    /**
     * The caret is not used; the action applies to the editor as a whole.
     */
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext) {
        val nesHandler = NextEditSuggestionsKeyboardHandler.getInstance()
        handleAction(nesHandler, editor)
    }

    /**
     * Handle the specific Next Edit Suggestions action
     * @param handler The keyboard handler instance
     * @param editor The editor instance
     */
    protected abstract fun handleAction(handler: NextEditSuggestionsKeyboardHandler, editor: Editor)
}
