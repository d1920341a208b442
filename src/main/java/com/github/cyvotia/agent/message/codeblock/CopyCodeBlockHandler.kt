/*
 * Wraps another editor action handler so that, in a code block editor, a CodeBlockCopiedCode
 * record is attached to the editor while the wrapped handler runs. For any other editor, or when
 * there is no data context, the call is passed straight through. The record takes the session
 * source, turn id, block index and copy source from the data context, and the text and character
 * counts from the editor. It is removed as soon as the wrapped handler returns, so it is only
 * visible during that one call.
 */
package com.github.cyvotia.agent.message.codeblock

import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopySource
import com.github.cyvotia.platform.utils.FileService
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.Caret
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.util.removeUserData

class CopyCodeBlockHandler(private val originalHandler: EditorActionHandler) : EditorActionHandler() {
    override fun doExecute(editor: Editor, caret: Caret?, dataContext: DataContext?) {
        // When the wrapped handler is disabled, nothing runs, not even the plain delegation below.
        if (!originalHandler.isEnabled(editor, caret, dataContext)) return

        if (!isCodeBlock(editor) || dataContext == null) {
            originalHandler.execute(editor, caret, dataContext)
            return
        }

        // If the session, the message turn id or the block index is missing, no record is
        // attached, but the wrapped handler still runs.
        prepareCopiedCode(editor, dataContext)?.let { copiedCode ->
            editor.putUserData(CodeBlockCopiedCode.CODE_BLOCK_COPIED_CODE_KEY, copiedCode)
        }
        originalHandler.execute(editor, caret, dataContext)
        editor.removeUserData(CodeBlockCopiedCode.CODE_BLOCK_COPIED_CODE_KEY)
    }

    override fun isEnabledForCaret(editor: Editor, caret: Caret, dataContext: DataContext?): Boolean {
        return originalHandler.isEnabled(editor, caret, dataContext)
    }

    private fun prepareCopiedCode(editor: Editor, dataContext: DataContext): CodeBlockCopiedCode? {
        val session = dataContext.getData(CopilotAgentDataKeys.SESSION) ?: return null
        val turnId = dataContext.getData(CopilotAgentDataKeys.MESSAGE)?.turnId ?: return null
        val codeBlockIndex = dataContext.getData(CopilotAgentDataKeys.CODE_BLOCK_INDEX) ?: return null
        // A missing copy source is reported as KEYBOARD.
        val copySource = dataContext.getData(CopilotAgentDataKeys.CODE_BLOCK_COPY_SOURCE)
            ?: CopySource.KEYBOARD

        // With no selection, this count is 0 and the code is an empty string. The total is always
        // the whole block, so selecting 12 characters of a 300-character block gives 12 and 300.
        val copiedCharacters = editor.selectionModel.selectedText?.length ?: 0
        val totalCharacters = editor.document.textLength

        val code: String = editor.selectionModel.selectedText ?: ""

        // The document is null when FileService reports no current file.
        val document = FileService().currentFile?.let { Document(it.uri) }

        return CodeBlockCopiedCode(
            session.source.rpcValue,
            turnId,
            codeBlockIndex,
            copySource.rpcValue,
            copiedCharacters,
            totalCharacters,
            code,
            document,
        )
    }

    private fun isCodeBlock(editor: Editor) = CodeBlock.isCodeBlock(editor)
}
