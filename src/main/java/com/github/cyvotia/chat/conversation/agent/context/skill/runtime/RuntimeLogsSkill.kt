/*
 * Exposes run output as the conversation skill with id runtime-logs, turning each non-null service
 * result into a RuntimeLogsResponse.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.runtime

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill

/**
 * RuntimeLogs context. If not available, then return null response.
 */
class RuntimeLogsSkill(
    private val runtimeLogsService: RuntimeLogsService = RuntimeLogsService()
) : ConversationSkill {
    companion object {
        const val ID = "runtime-logs"
    }

    override val id = ID

    /**
     * An empty string is not null, so it still yields a response with empty output.
     */
    override fun resolveSkill(): RuntimeLogsResponse? {
        return runtimeLogsService.getOutput()?.toResponse()
    }

    private fun String.toResponse(): RuntimeLogsResponse {
        return RuntimeLogsResponse(output = this)
    }
}
