/*
 * Bundles an edit's mode, code block, integer start and end bounds, and an UpdatedDocument.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

data class CodeEdit(
    val mode: String,
    val codeblock: String,
    val start: Int,
    val end: Int,
    val updatedDocument: UpdatedDocument
)
