/*
 * Puts the text of a chat code block into the project's current editor at the caret, replacing any
 * selection, and then reports the insertion to the conversation service. actionPerformed reads the
 * block's editor text and indents its continuation lines through formatCodeBlock. It writes the
 * result inside one write command and moves the caret past it. Only after a successful insertion,
 * and only when the chat message has a turn id, does it send an InsertCodeBlockCommand. Both
 * lengths in that command use the unformatted text, so added indentation is not counted.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.CopilotBundle
import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.chat.conversation.ConversationService
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertSource
import com.github.cyvotia.chat.message.ChatMessage
import com.github.cyvotia.platform.utils.currentEditor
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.TextRange

/**
 * An action that inserts a code block at the caret position in the editor.
 * This action is used to insert code from a Copilot Chat Code Block into the active editor at the current caret position.
 */
class InsertCodeBlockAtCaretAction(
    private val codeBlockIndex: Int,
    private val chatMessage: ChatMessage,
    val codeBlock: CodeBlock,
    private val conversationService: ConversationService?,
    private val log: Logger = GitHubLogger(InsertCodeBlockAtCaretAction::class.java),
) : AnAction(
        CopilotBundle.get("copilot.chat.message.code.block.insert.action.title"),
        CopilotBundle.get("copilot.chat.message.code.block.insert.action.description"),
        CopilotIcons.Insert,
    ) {

    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

    override fun actionPerformed(e: AnActionEvent) {
        // Without a conversation service nothing is inserted, even though the editor step itself
        // does not use the service.
        if (conversationService == null) {
            log.debug("Conversation service is null")
            return
        }
        val newContent = codeBlock.editorTextField.text
        val project = e.project
        val currentEditor = project?.let { it.currentEditor }
        if (currentEditor != null) {
            val document = currentEditor.document
            val caretModel = currentEditor.caretModel
            // Formatting runs before the write command, so the indentation comes from the caret's
            // line as it was before any selection is deleted.
            val formattedContent = formatCodeBlock(newContent, currentEditor)
            var offset = caretModel.offset
            WriteCommandAction.runWriteCommandAction(e.project) {
                // With a selection, the block replaces the selected range instead of being
                // inserted at the caret.
                if (currentEditor.selectionModel.selectedText != null) {
                    document.deleteString(
                        currentEditor.selectionModel.selectionStart,
                        currentEditor.selectionModel.selectionEnd
                    )
                    offset = currentEditor.selectionModel.selectionStart
                }
                // The document must be changed inside runWriteCommandAction, which gives it write
                // access and records the change as one undoable command.
                document.insertString(offset, formattedContent)
            }
            // Puts the caret at the end of the inserted text; for example, offset 10 and 25
            // formatted characters leave it at 35.
            caretModel.moveToOffset(offset + formattedContent.length)
        } else {
            log.debug("No editor found for project ${e.project}")
            return
        }

        // The insertion has already happened at this point, so a missing turn id only skips the
        // report.
        if (chatMessage.turnId != null) {
            conversationService.insertCodeBlock(
                InsertCodeBlockCommand(
                    conversationSource = conversationService.sessionController.session.source.rpcValue,
                    turnId = chatMessage.turnId!!,
                    codeBlockIndex = codeBlockIndex,
                    acceptedLength = newContent.length,
                    totalCharacters = newContent.length,
                    newFile = false,
                    source = InsertSource.TOOLBAR.rpcValue
                )
            )
        } else {
            log.debug("Cannot insert code block without a turnId")
        }
    }

    private fun formatCodeBlock(content: String, editor: Editor): String {
        val document = editor.document
        // Indentation is taken from the text between the start of the caret's line and the caret.
        val currentLine = document.getLineNumber(editor.caretModel.offset)
        val lineStartOffset = document.getLineStartOffset(currentLine)
        val textBeforeCaret = document.getText(TextRange(lineStartOffset, editor.caretModel.offset))

        // Get indentation from the current line
        val indentation = textBeforeCaret.takeWhile { it.isWhitespace() }

        // The first line is left alone because it continues whatever already precedes the caret;
        // for example, "a\nb" under an indent of four spaces becomes "a\n    b". The output always
        // joins lines with "\n".
        return content.lines().mapIndexed { index, line ->
            if (index == 0) line else indentation + line
        }.joinToString("\n")
    }
}
