/*
 * Exposes the test context as a conversation skill. Each resolveSkill call asks TestContextService
 * for the current context and maps it into a response.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.test.context

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill

class TestContextSkill(
    private val contextService: TestContextService = TestContextService(),
) : ConversationSkill {
    override val id: String = ID

    override fun resolveSkill(): TestContextResponse? {
        // Yields null when the service has no context; otherwise the current, source and test file
        // URIs are copied unchanged.
        return contextService.getContext()?.toTestContextResponse()
    }

    private fun TestContext.toTestContextResponse() =
        TestContextResponse(
            currentFileUri = this.currentFileUri,
            sourceFileUri = this.sourceFileUri,
            testFileUri = this.testFileUri,
        )

    companion object {
        const val ID = "test-context"
    }
}
