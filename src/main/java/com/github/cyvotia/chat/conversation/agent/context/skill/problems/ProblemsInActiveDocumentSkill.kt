/*
 * Turns the active document reported by a ProblemsService into a ProblemsInActiveDocumentResponse
 * under the ID problems-in-active-document. The private extensions copy each layer field for
 * field: the document becomes the response, each problem becomes a Problem with its description as
 * message, and each range and position become a Range and Position with line and character
 * unchanged.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.problems

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill

/**
 * Skill that identifies problems in the active document.
 */
class ProblemsInActiveDocumentSkill(
    private val problemsService: ProblemsService = ProblemsService()
) : ConversationSkill {
    companion object {
        const val ID = "problems-in-active-document"
    }

    override val id: String = ID

    /**
     * When the service returns null, this returns null and nothing is mapped.
     */
    override fun resolveSkill(): ProblemsInActiveDocumentResponse? =
        problemsService.getActiveDocument()?.toProblemsInActiveDocumentResponse()

    private fun ActiveDocument.toProblemsInActiveDocumentResponse() = ProblemsInActiveDocumentResponse(
        uri = this.fileUri,
        problems = this.problems.map { it.toProblem() }
    )

    private fun ActiveDocumentProblem.toProblem() = Problem(
        message = this.description,
        range = this.range.toRange()
    )

    private fun ActiveDocumentRange.toRange() = Range(
        start = this.start.toPosition(),
        end = this.end.toPosition()
    )

    private fun ActiveDocumentPosition.toPosition() = Position(
        line = this.line,
        character = this.character
    )
}
