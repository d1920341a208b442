/*
 * Bundles a list of updated documents together with an editor into one value.
 */
package com.github.cyvotia.chat.message.codeblock.diff

import com.github.cyvotia.chat.conversation.agent.rpc.UpdatedDocument
import com.intellij.openapi.editor.Editor

data class DocumentDiff(
    val updatedDocuments: List<UpdatedDocument>,
    val editor: Editor,
)
