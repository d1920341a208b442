package com.github.cyvotia.chat.inline

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.KeyboardShortcut
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.actionSystem.EditorActionManager
import com.intellij.openapi.util.Disposer
import java.awt.KeyboardFocusManager
import javax.swing.KeyStroke
import javax.swing.SwingUtilities

/**
 * Puts a routing handler in front of each editor action of [IdeActionService]: while the action's
 * [ActionScope] holds for an editor's inline chat, the action's key stroke is handed to the chat
 * (its input, focused button, or Escape to close); otherwise, or when the chat does not handle it,
 * the editor's own handler runs. The original handlers come back when [inlineChatService] is
 * disposed.
 */
internal class IdeEditorActionRouter(
    private val inlineChatService: InlineChatService,
    private val inlineChatProvider: (Editor) -> InlineChatComponent?,
) : PredicateFactory, KeyStrokeExecutorProvider {

    fun init() {
        val editorActionManager = EditorActionManager.getInstance()
        IdeActionService.ideActions.distinctBy { it.actionId }.forEach { ideAction ->
            val original = editorActionManager.getActionHandler(ideAction.actionId)
            val router = RoutingHandler(ideAction.actionId, original, predicate(ideAction.scope))
            editorActionManager.setActionHandler(ideAction.actionId, router)
            Disposer.register(inlineChatService) {
                editorActionManager.setActionHandler(ideAction.actionId, original)
            }
        }
    }

    override fun predicate(scope: ActionScope): ConditionalEditorActionPredicate = when (scope) {
        ActionScope.INLINE_CHAT_OPENED -> ConditionalEditorActionPredicate { editor ->
            inlineChatProvider(editor) != null
        }

        ActionScope.INLINE_CHAT_FOCUSED -> ConditionalEditorActionPredicate { editor ->
            val chat = inlineChatProvider(editor)
            val focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner
            chat != null && focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, chat)
        }

        ActionScope.INPUT_FOCUSED -> ConditionalEditorActionPredicate { editor ->
            inlineChatProvider(editor)?.chatInputPanel?.inputComponent?.isFocusOwner == true
        }
    }

    override fun keyStrokeExecutor(editor: Editor): KeyStrokeExecutor? = inlineChatProvider(editor)

    /**
     * The first keyboard shortcut bound to the action, which is what the chat's components know.
     */
    private fun keyStrokeOf(actionId: String): KeyStroke? =
        ActionManager.getInstance().getAction(actionId)?.shortcutSet?.shortcuts
            ?.filterIsInstance<KeyboardShortcut>()
            ?.firstOrNull()
            ?.firstKeyStroke

    private inner class RoutingHandler(
        private val actionId: String,
        private val original: EditorActionHandler?,
        private val predicate: ConditionalEditorActionPredicate,
    ) : EditorActionHandler() {

        override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean =
            predicate.shouldRoute(editor) || original?.isEnabled(editor, caret, dataContext) == true

        override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
            if (predicate.shouldRoute(editor)) {
                val keyStroke = keyStrokeOf(actionId)
                val executor = keyStrokeExecutor(editor)
                if (keyStroke != null && executor != null && executor.executeKeyStroke(keyStroke)) {
                    return
                }
            }
            if (original?.isEnabled(editor, caret, dataContext) == true) {
                original.execute(editor, caret, dataContext)
            }
        }
    }
}
