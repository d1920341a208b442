/*
 * One problem's description and its range, which defaults to zero-to-zero.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

data class ActiveDocumentProblem(
    val description: String,
    val range: ActiveDocumentRange = ActiveDocumentRange()
)
