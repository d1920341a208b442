/*
 * Line and character offsets within a document, both defaulting to zero.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

data class ActiveDocumentPosition(
    val line: Int = 0,
    val character: Int = 0
)
