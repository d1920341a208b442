/*
 * Inserts the whole text of a code block editor into the last active text editor, replacing any
 * selection there, then reports the insertion to the agent process. actionPerformed reads both
 * editors from the data context. It stops if either is missing or if both are the same editor. It
 * then re-indents the block to match the target caret line and writes it inside a write command.
 * After the write, it moves the caret past the new text, and sendTelemetry sends an
 * InsertCodeBlockCommand. If the session, turn id or block index is absent, the insert still
 * happens but nothing is reported.
 */
package com.github.cyvotia.agent.message.codeblock

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.agent.CopilotAgentDataKeys
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertSource
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.insertCodeBlock
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.util.TextRange

class InsertCodeBlockAtCaretAction : AnAction(
    CopilotBundle.get("copilot.chat.message.code.block.insert.action.title"),
    CopilotBundle.get("copilot.chat.message.code.block.insert.action.description"),
    CopilotIcons.Insert
) {
    /**
     * The service is looked up once, when the action instance is created, and reused for every
     * invocation.
     */
    private val agentService = CopilotAgentProcessService.getInstance()

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }

    override fun actionPerformed(e: AnActionEvent) {
        val codeBlockEditor = e.dataContext.getData(CopilotAgentDataKeys.CODE_BLOCK_EDITOR) ?: return
        val activeEditor = e.dataContext.getData(PlatformDataKeys.LAST_ACTIVE_FILE_EDITOR) as? TextEditor
        val editor = activeEditor?.editor ?: return
        // This prevents inserting a code block into its own editor.
        if (codeBlockEditor == editor) {
            return
        }

        val document = editor.document
        val caret = editor.caretModel

        // This is a var because deleting a selection can move the insertion point.
        var documentInsertOffset = caret.offset

        val content = codeBlockEditor.document.text
        // The indent is computed before the write, from the caret line as it stands before any
        // selection is deleted.
        val formattedText = formatCodeBlock(content, editor)

        WriteCommandAction.runWriteCommandAction(e.project, {
            // Replace selected content if needed
            val selectedText = editor.selectionModel.selectedText
            // With a selection from 10 to 25 and the caret at 25, the text from 10 to 25 is
            // removed and the block is inserted at 10.
            if (selectedText != null) {
                document.deleteString(editor.selectionModel.selectionStart, editor.selectionModel.selectionEnd)

                // Now the offset may be affected by the deletion above, so we need to reset it.
                documentInsertOffset = editor.selectionModel.selectionStart
            }

            // Insert to the document
            document.insertString(documentInsertOffset, formattedText)
        })

        // This runs after the write command returns. Inserting a 40-character formatted block at
        // offset 10 leaves the caret at 50.
        caret.moveToOffset(documentInsertOffset + formattedText.length)
        sendTelemetry(codeBlockEditor, e.dataContext)
    }

    private fun sendTelemetry(editor: Editor, dataContext: DataContext) {
        val session = dataContext.getData(CopilotAgentDataKeys.SESSION) ?: return
        val turnId = dataContext.getData(CopilotAgentDataKeys.MESSAGE)?.turnId ?: return
        val codeBlockIndex = dataContext.getData(CopilotAgentDataKeys.CODE_BLOCK_INDEX) ?: return
        // Both counts are the full block length because the entire block is always inserted.
        // newFile is fixed to false, and the source is always TOOLBAR.
        val acceptedLength = editor.document.textLength
        val totalChars = editor.document.textLength

        agentService.insertCodeBlock(InsertCodeBlockCommand(
                conversationSource = session.source.rpcValue,
                turnId = turnId,
                codeBlockIndex = codeBlockIndex,
                totalCharacters = totalChars,
                acceptedLength = acceptedLength,
                newFile = false,
                source  = InsertSource.TOOLBAR.rpcValue
            )
        )
    }

    /**
     * Only whitespace between the line start and the caret counts. With the line "    foo(" before
     * the caret, "a\nb" becomes "a\n    b". The first line is left alone because it lands right at
     * the caret. lines() also splits on "\r\n", and the result is rejoined with "\n". A trailing
     * newline in the content produces a final line that holds only the indent.
     */
    private fun formatCodeBlock(content: String, editor: Editor): String {
        val document = editor.document

        // Find the line of the current caret
        val line = document.getLineNumber(editor.caretModel.offset)
        val lineStart = document.getLineStartOffset(line)
        val lineText = document.getText(TextRange(lineStart, editor.caretModel.offset))

        // Take the leading whitespace of the current line
        val currentIndent = lineText.takeWhile { it.isWhitespace() }

        // Indent all lines of the new code except the first by this whitespace
        return content.lines()
            .mapIndexed { index, s -> if (index == 0) s else "$currentIndent$s" }
            .joinToString("\n")
    }

}
