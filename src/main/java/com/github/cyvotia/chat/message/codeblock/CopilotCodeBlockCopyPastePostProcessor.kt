/*
 * Hooks into the IDE's copy and paste to report copies out of chat code block editors and pastes
 * of that text. On copy, it reads marker values stored on the editor, joins the selected ranges,
 * queues them in CopyPasteService and sends a copy command. On paste, it looks up the clipboard
 * string in CopyPasteService and sends an insert command only if it equals the last queued copy.
 * It never supplies transferable data of its own, so the normal clipboard content is unchanged,
 * and failures are logged, not thrown.
 */
package com.github.cyvotia.chat.message.codeblock

import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopySource
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertSource
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.codeInsight.editorActions.CopyPastePostProcessor
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiFile
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

@Suppress("UnstableApiUsage")
class CopilotCodeBlockCopyPastePostProcessor(
    private val log: Logger = GitHubLogger(CopilotCodeBlockCopyPastePostProcessor::class.java)
) : CopyPastePostProcessor<TextBlockTransferableData>() {

    companion object {
        val COPILOT_CODE_BLOCK_DATA_KEY = Key.create<Boolean>("copilot.chat.message.code.block")
    }

    override fun collectTransferableData(
        file: PsiFile,
        editor: Editor,
        startOffsets: IntArray,
        endOffsets: IntArray
    ): MutableList<TextBlockTransferableData> {
        val isCopilotCodeBlock = editor.getUserData(COPILOT_CODE_BLOCK_DATA_KEY)
        // Only editors tagged with this key set to true take part; a missing or false value means
        // an ordinary editor, and nothing is tracked.
        if (isCopilotCodeBlock != true) return mutableListOf()

        val codeBlockIndex = editor.getUserData(CodeBlock.CODE_BLOCK_INDEX_KEY)
        val chatMessage = editor.getUserData(CodeBlock.CODE_BLOCK_CHAT_MESSAGE_KEY)
        val conversationService = editor.getUserData(CodeBlock.CODE_BLOCK_CONVERSATION_SERVICE_KEY)

        // All three editor values and a turn id are needed to build the command, so if any of them
        // is missing tracking is skipped without a log.
        if(codeBlockIndex == null || chatMessage == null || conversationService == null || chatMessage.turnId == null) return mutableListOf()

        try {
            val copiedContents: String = getCopiedText(file, startOffsets, endOffsets)

            // The context is queued before the command is sent, so a later paste can still be
            // matched even if sending the copy command throws.
            CopyPasteService.queueCopyContext(
                TextBlockContext(copiedContents, conversationService, chatMessage, codeBlockIndex, file.textLength)
            )

            // totalCharacters is the whole editor file's length, so copying 10 of a 40-character
            // block reports 10 and 40.
            conversationService.copyCodeBlock(
                CopyCodeBlockCommand(
                    conversationSource = conversationService.sessionController.session.source.rpcValue,
                    turnId = chatMessage.turnId!!,
                    codeBlockIndex = codeBlockIndex,
                    source = CopySource.KEYBOARD.rpcValue,
                    copiedCharacters = copiedContents.length,
                    totalCharacters = file.textLength,
                    copiedText = copiedContents
                )
            )

        } catch (e: Exception) {
            log.warn("Failed to copy code block", e)
        }
        // An empty list leaves the copied content entirely to the platform.
        return mutableListOf()
    }

    override fun processTransferableData(
        project: Project,
        editor: Editor,
        bounds: RangeMarker,
        caretOffset: Int,
        indented: Ref<in Boolean>,
        values: MutableList<out TextBlockTransferableData>
    ) {
        super.processTransferableData(project, editor, bounds, caretOffset, indented, values)
    }

    override fun extractTransferableData(transferable: Transferable): List<TextBlockTransferableData> {
        try {
            // If the clipboard holds no string flavor, getTransferData throws and the catch below
            // logs it.
            val pastedText = transferable.getTransferData(
                DataFlavor.stringFlavor,
            ) as String

            // A match needs exact string equality with the last queued copy; any other pasted text
            // produces no command.
            CopyPasteService.getCopyContext(pastedText)?.let {
                val conversationService = it.conversationService
                conversationService.insertCodeBlock(
                    InsertCodeBlockCommand(
                        conversationSource = conversationService.sessionController.session.source.rpcValue,
                        turnId = it.chatMessage.turnId!!,
                        codeBlockIndex = it.codeBlockIndex,
                        acceptedLength = it.content.length,
                        totalCharacters = it.totalCharacters,
                        newFile = false,
                        source = InsertSource.KEYBOARD.rpcValue
                    )
                )
            }
        } catch(e: Exception) {
            this.log.warn("Failed to capture suggestion acceptance for paste event", e)
        }
        // No data is handed back for processing, so the paste itself goes ahead as usual.
        return emptyList()
    }

    private fun getCopiedText(
        file: PsiFile,
        startOffsets: IntArray,
        endOffsets: IntArray
    ): String {
        var copiedContents = ""
        // Offsets are paired by index, and each range is cut from the file's full text and
        // appended with no separator, so ranges [0,3) and [5,7) of "abcdefgh" give "abcfg".
        for (i in startOffsets.indices) {
            val startOffset = startOffsets[i]
            val endOffset = endOffsets[i]
            copiedContents += file.text.substring(startOffset, endOffset)
        }
        return copiedContents
    }
}
