/*
 * Pairs a start and an end position to mark a span within a document.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

data class DocumentLocation(
    val startPosition: DocumentPosition,
    val endPosition: DocumentPosition,
)
