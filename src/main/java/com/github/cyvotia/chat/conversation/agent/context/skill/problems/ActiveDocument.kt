/*
 * Pairs a file URI with its problems, empty by default.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

data class ActiveDocument(
    val fileUri: String,
    val problems: List<ActiveDocumentProblem> = listOf()
)
