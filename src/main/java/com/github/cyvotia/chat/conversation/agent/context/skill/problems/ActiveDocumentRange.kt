/*
 * Start and end positions of a problem, both defaulting to (0, 0).
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

data class ActiveDocumentRange(
    val start: ActiveDocumentPosition = ActiveDocumentPosition(),
    val end: ActiveDocumentPosition = ActiveDocumentPosition()
)
