/*
 * Copies a chat code block's text through the editor's own copy provider and tags the copy as
 * coming from the toolbar. With no selection, it temporarily selects the whole document.
 * Afterwards it restores the previous carets and selections, whether or not the copy succeeds.
 */
package com.github.cyvotia.agent.message.codeblock

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopySource
import com.github.cyvotia.platform.utils.hasSelection
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CustomizedDataContext
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.EditorCopyPasteHelper
import com.intellij.openapi.editor.actions.CopyAction

class CopyCodeBlockAction : AnAction(
    CopilotBundle.get("copilot.chat.message.code.block.copy.action.title"),
    CopilotBundle.get("copilot.chat.message.code.block.copy.action.description"),
    CopilotIcons.Copy
) {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        // Does nothing when the data context carries no code block editor.
        val editor = e.dataContext.getData(CopilotAgentDataKeys.CODE_BLOCK_EDITOR) ?: return

        // Without a selection, the whole code block is selected and copied;
        // the original carets and selections are restored afterwards
        val dataContext: DataContext = e.dataContext
        val copyFromEmpty = editor.hasSelection.not()
        val caretModel = editor.caretModel
        // Saved before the select-all, so the user's carets and selections can be put back after
        // copying.
        val originalCaretState = caretModel.caretsAndSelections
        val finalDataContext = if (copyFromEmpty) {
            val extendedDataContext = CopyAction.SelectionToCopy(EditorCopyPasteHelper.CopyPasteOptions(true), null)
                .extendDataContext(dataContext)
            editor.selectionModel.setSelection(
                0, editor.document.textLength
            )
            extendedDataContext
        } else {
            dataContext
        }

        val codeBlockCopyDataContext =
            CustomizedDataContext.create(finalDataContext) { dataId ->
                if (CopilotAgentDataKeys.CODE_BLOCK_COPY_SOURCE.`is`(dataId)) {
                    CopySource.TOOLBAR
                } else {
                    null
                }
            }

        try {
            editor.copyProvider.performCopy(codeBlockCopyDataContext)
        } finally {
            // Restoring in finally keeps the select-all from lingering if performCopy throws; when
            // a selection already existed, nothing was changed, so nothing is restored.
            if (copyFromEmpty)  caretModel.setCaretsAndSelections(originalCaretState)
        }
    }
}
