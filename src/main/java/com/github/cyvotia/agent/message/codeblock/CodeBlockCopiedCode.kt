/*
 * Describes one copy out of a chat code block, with the conversation, turn, block index, how many
 * characters were copied out of the total, and the text itself. It travels with the copied text as
 * `TextBlockTransferableData` under its own flavor, and can be stored under
 * `CODE_BLOCK_COPIED_CODE_KEY`. The two `as…Command` methods turn it into RPC commands when it is
 * copied or inserted.
 */
package com.github.cyvotia.agent.message.codeblock

import com.github.cyvotia.chat.conversation.agent.rpc.Document
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopyCodeBlockCommand
import com.github.cyvotia.chat.conversation.agent.rpc.command.InsertCodeBlockCommand
import com.github.cyvotia.platform.utils.FileService
import com.intellij.codeInsight.editorActions.TextBlockTransferableData
import com.intellij.openapi.util.Key
import java.awt.datatransfer.DataFlavor
import java.io.Serializable

class CodeBlockCopiedCode(

    val conversationSource: String,
    val turnId: String,
    val codeBlockIndex: Int,
    val source: String,
    val copiedCharacters: Int,
    val totalCharacters: Int,
    val copiedText: String,
    val document: Document? = null,

    ) : TextBlockTransferableData, Serializable {

    companion object {
        @JvmStatic
        val DATA_FLAVOR: DataFlavor by lazy {
            val dataClass = CodeBlockCopiedCode::class.java
            DataFlavor("application/x-java-jvm-local-objectref;class=${dataClass.name}", dataClass.simpleName, dataClass.classLoader)
        }
        val CODE_BLOCK_COPIED_CODE_KEY = Key.create<CodeBlockCopiedCode>("copilot.code.block.copied.code")
    }

    override fun getFlavor(): DataFlavor = DATA_FLAVOR

    override fun getPriority() = 100

    fun asCopyCodeBlockCommand(): CopyCodeBlockCommand {
        return CopyCodeBlockCommand(
            conversationSource,
            turnId,
            codeBlockIndex,
            source,
            copiedCharacters,
            totalCharacters,
            copiedText,
        )
    }

    fun asInsertCodeBlockCommand(): InsertCodeBlockCommand {
        // Takes the document from whatever file is current at call time, not from the `document`
        // property, and sends null when no file is current.
        val document = FileService().currentFile?.let { Document(it.uri) }
        return InsertCodeBlockCommand(
            conversationSource,
            turnId,
            codeBlockIndex,
            copiedCharacters,
            totalCharacters,
            false,
            source,
            document,
        )
    }
}
