/*
 * Holds markdown text together with its chat annotations.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation

data class MarkdownData(
    val text: String,
    val annotations: List<ChatAnnotation>
)
