/*
 * Connects code copied out of chat code blocks to the agent across the editor's copy and paste
 * cycle. On copy, collectTransferableData takes the CodeBlockCopiedCode stored on the editor,
 * attaches it to the clipboard contents and reports the copy to the agent. On paste,
 * extractTransferableData recovers that block, either from its own data flavor or by matching
 * plain text against the last copy, and processTransferableData reports each recovered block as an
 * insert. Agent calls are launched on the injected coroutine scope, so neither copy nor paste
 * blocks on them.
 */
package com.github.cyvotia.agent.message.codeblock

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.copyCodeBlock
import com.github.cyvotia.lang.agent.insertCodeBlock
import com.intellij.codeInsight.editorActions.CopyPastePostProcessor
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.RangeMarker
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Ref
import com.intellij.psi.PsiFile
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.IOException
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.await

class CodeBlockCopyPastePostProcessor(private val coroutineScope: CoroutineScope) :
    CopyPastePostProcessor<CodeBlockCopiedCode>() {
    /**
     * Held weakly so the last copy can be freed; once it is collected, plain-text pastes no longer
     * match anything.
     */
    private var lastCopiedCodeWeak = WeakReference<CodeBlockCopiedCode?>(null)

    private val agentService = CopilotAgentProcessService.getInstance()

    override fun collectTransferableData(
        file: PsiFile,
        editor: Editor,
        startOffsets: IntArray,
        endOffsets: IntArray
    ): List<CodeBlockCopiedCode> {
        val copiedCode = editor.getUserData(CodeBlockCopiedCode.CODE_BLOCK_COPIED_CODE_KEY)
        // Overwritten on every copy, including with null, so copying from an ordinary editor
        // clears the previous match.
        lastCopiedCodeWeak = WeakReference(copiedCode)
        if (copiedCode == null) {
            return emptyList()
        }

        coroutineScope.launch {
            agentService.copyCodeBlock(copiedCode.asCopyCodeBlockCommand()).await()
        }


        return listOf(copiedCode)
    }

    override fun extractTransferableData(content: Transferable): List<CodeBlockCopiedCode> {
        try {
            val codeBlockCopiedCode = content.getTransferData(CodeBlockCopiedCode.DATA_FLAVOR)
            if (codeBlockCopiedCode is CodeBlockCopiedCode) {
                return listOf(codeBlockCopiedCode)
            }
        } catch (ex: UnsupportedFlavorException) {
        } catch (ex: IOException) {
        }
        // Plain text paste: match it against the last code copied from a code block
        try {
            val copiedString = content.getTransferData(DataFlavor.stringFlavor) as? String
                ?: return emptyList()
            // Both sides are trimmed, so copying "foo()\n" and pasting "  foo()" still counts as
            // the same block.
            lastCopiedCodeWeak.get()
                ?.takeIf { it.copiedText.trim() == copiedString.trim() }
                ?.let { return listOf(it) }
        } catch (ex: UnsupportedFlavorException) {
        } catch (ex: IOException) {
        }
        return emptyList()
    }

    override fun processTransferableData(
        project: Project,
        editor: Editor,
        bounds: RangeMarker,
        caretOffset: Int,
        indented: Ref<in Boolean?>,
        values: MutableList<out CodeBlockCopiedCode>
    ) {
        if (values.isEmpty()) {
            return
        }

        coroutineScope.launch {
            // Blocks are reported one at a time, and each insert is awaited before the next one
            // starts.
            for (codeBlock in values) {
                agentService.insertCodeBlock(codeBlock.asInsertCodeBlockCommand()).await()
            }
        }
    }
}
