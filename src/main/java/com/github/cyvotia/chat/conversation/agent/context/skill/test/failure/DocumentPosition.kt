/*
 * Holds a document position as a line and a character offset.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

data class DocumentPosition(
    val line: Int,
    val character: Int,
)
