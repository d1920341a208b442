/*
 * Answers context requests by looking up the requested skill and resolving it, replying with a
 * two-element array of result and error. start registers handleMessage with the client on the
 * first call, and the isListening flag makes later calls return early. An unknown skill id yields
 * a 404 RpcError and any throwable yields a 500, so failures come back as data rather than
 * exceptions.
 */
package com.github.cyvotia.chat.conversation.agent.context

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill
import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkillRegistry
import com.github.cyvotia.chat.conversation.agent.rpc.RpcError
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger

class CopilotAgentConversationContextListener(
    private val log: Logger = GitHubLogger(CopilotAgentConversationContextListener::class.java),
    private val client: ConversationContextClient = ConversationContextClient(),
    override val skillRegistry: ConversationSkillRegistry = ConversationSkill.registry,
) : ConversationContextListener {

    private var isListening: Boolean = false

    override fun start() {
        if (isListening) return

        // Registering before setting the flag means a failed registration leaves start retryable.
        client.registerConversationContextListener(::handleMessage)
        isListening = true
    }

    @Suppress("TooGenericExceptionCaught")
    fun handleMessage(request: ConversationContextRequest): Array<*> {
        try {
            val skill = skillRegistry.getSkill(request.skillId)

            if (skill == null) {
                log.info("could not resolve skill, unknown skill id: ${request.skillId}")
                return arrayOf(
                    null, RpcError(
                        404,
                        "unknown skill id: ${request.skillId}"
                    )
                )
            }

            // Success puts the resolved value first and null second, and the error replies mirror
            // this with null first.
            return arrayOf(skill.resolveSkill(), null)
        } catch (e: Throwable) {
            return arrayOf(
                null, RpcError(
                    500,
                    e.message ?: "unknown error"
                )
            )
        }
    }
}
