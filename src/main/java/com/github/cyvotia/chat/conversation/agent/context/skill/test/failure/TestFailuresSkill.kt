/*
 * Turns the current project's test results into a failures response for conversation context.
 * resolveSkill asks the service for the results, then maps each one field by field into a
 * TestFailure, converting its start and end document positions into line and character Positions.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.failure

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill

class TestFailuresSkill(
    private val testFailuresService: TestFailuresService = TestFailuresService()
) : ConversationSkill {

    override val id = ID

    /**
     * Returns null when the service has no entry for the current project, which includes the case
     * where the last report was empty.
     */
    override fun resolveSkill(): TestFailuresResponse? = testFailuresService.getTestFailures()
        ?.let(::toResponse)

    private fun toResponse(testFailures: List<TestResult>) =
        TestFailuresResponse(testFailures.map(::toTestFailure))

    private fun toTestFailure(testResult: TestResult) = TestFailure(
        testName = testResult.name,
        testSuite = testResult.suite,
        testFileUri = testResult.fileUri,
        testLocation = Location(
            startPosition = toPosition(testResult.locationInFile.startPosition),
            endPosition = toPosition(testResult.locationInFile.endPosition)
        ),
        failureReason = testResult.errorMessage
    )

    private fun toPosition(documentPosition: DocumentPosition) =
        Position(documentPosition.line, documentPosition.character)

    companion object {
        const val ID = "test-failures"
    }
}
