/*
 * Keeps the list of remote chat agents in step with the sign-in status. An auth subscription,
 * started when the object is first initialized, launches a background fetch whenever the status
 * becomes ready and clears the list otherwise. The fetch blocks on the agents request and converts
 * the results to RemoteAgent values, caching their avatars. It publishes the new list only if auth
 * has not changed in the meantime. Both shared flags and the list are updated under the object's
 * monitor.
 */
package com.github.cyvotia.chat.agent

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.ConversationAgent
import com.github.cyvotia.platform.utils.isSuccess
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.status.isReady
import com.github.cyvotia.status.subscribeToCopilotAuthStatus
import com.github.cyvotia.util.CoroutineScope
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Provides access to current list of available agents. */
internal object AgentService : RemoteAgentService {
    private val scope = CoroutineScope("AgentService")
    private val log = GitHubLogger(this::class.java)
    private val conversationClient = CopilotAgentConversationClient()
    private val avatarService = RemoteAgent.avatarService

    override var remoteAgents: List<RemoteAgent> = listOf()
        private set

    private var authReady = false
    /**
     * Incremented on every not-ready status, so a fetch started before a sign-out can tell that
     * its result is stale.
     */
    private var authGeneration = 0

    init {
        startRemoteAgentUpdater()
    }

    private fun startRemoteAgentUpdater() {
        subscribeToCopilotAuthStatus { status ->
            if (status.isReady) {
                synchronized(this) {
                    authReady = true
                    scope.launch(Dispatchers.Default) {
                        refreshRemoteAgents()
                    }
                }
            } else {
                synchronized(this) {
                    authReady = false
                    authGeneration++
                    remoteAgents = emptyList()
                }
            }
        }
    }

    private fun refreshRemoteAgents(timeout: Duration = 15.toDuration(DurationUnit.SECONDS)) {
        // Captures the generation before the request. If auth drops and comes back during the
        // fetch, the counter differs and the result is discarded.
        val generation = synchronized(this) { authGeneration }
        try {
            val promise = conversationClient.agents()
            // Waits at most 15 seconds by default, with the milliseconds narrowed to Int.
            val response = promise.blockingGet(timeout.inWholeMilliseconds.toInt())
            if (promise.isSuccess() && response != null) {
                log.info("Fetched ${response.size} agents: ${response.joinToString(prefix = "[", postfix = "]") { it.slug }}")
                val agents = response.toRemoteAgents()
                synchronized(this) {
                    if (authReady && generation == authGeneration) {
                        remoteAgents = agents
                    }
                }
            }
        } catch (t: Throwable) {
            // A failure is only logged, and the previous agent list stays as it was.
            log.warn("Error occurred trying to get agents", t)
        }
    }

    private fun Array<ConversationAgent>.toRemoteAgents(): List<RemoteAgent> = map { conversationAgent ->
        conversationAgent.toRemoteAgent()
    }

    /**
     * Each converted agent has its avatar cached as a side effect of the conversion.
     */
    private fun ConversationAgent.toRemoteAgent() = RemoteAgent(slug, name, description, avatarUrl).also {
        avatarService.cacheAvatar(it)
    }
}
