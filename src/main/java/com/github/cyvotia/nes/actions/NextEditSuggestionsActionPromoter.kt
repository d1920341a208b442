package com.github.cyvotia.nes.actions

import com.github.cyvotia.nes.handlers.NextEditSuggestionsKeyboardHandler
import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.ex.EditorEx

/**
 * Action promoter for Next Edit Suggestions to ensure they take precedence over default IDE actions
 */
class NextEditSuggestionsActionPromoter : ActionPromoter {

    /**
     * Only while the popup is visible in the current editor are the suggestion actions moved ahead
     * of other actions bound to the same key.
     */
    override fun promote(actions: List<AnAction>, context: DataContext): List<AnAction> {
        // With no editor in the context, or one that is not EditorEx, the order stays as given.
        val editor = context.getData(CommonDataKeys.EDITOR) as? EditorEx ?: return actions

        // Check if Next Edit Suggestions popup is visible
        val nesHandler = NextEditSuggestionsKeyboardHandler.getInstance()
        if (!nesHandler.isNesPopupVisible(editor)) {
            return actions
        }

        // Promote our actions to the front
        val (nesActions, otherActions) = actions.partition { action ->
            action is NextEditSuggestionsTabAction || action is NextEditSuggestionsEscapeAction
        }
        // Partition keeps the original relative order inside each group.
        return nesActions + otherActions
    }
}
