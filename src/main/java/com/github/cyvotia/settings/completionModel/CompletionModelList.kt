/*
 * Fetches the AI models whose scopes include "completion" from the Copilot agent, caches them, and
 * returns each as a (display name, id) pair. A lookup clears the cache whenever the status is not
 * Ready. When the status is Ready and the cache is empty, the lookup blocks on the calling thread
 * for up to 30 seconds to fill it. Errors are logged and leave the cache as it was.
 */
package com.github.cyvotia.settings.completionModel

import com.github.cyvotia.chat.conversation.agent.CopilotAgentConversationClient
import com.github.cyvotia.chat.conversation.agent.rpc.command.CopilotModel
import com.github.cyvotia.platform.utils.isSuccess
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.status.CopilotStatus
import com.github.cyvotia.status.CopilotStatusService
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object CompletionModelList {

    private const val SCOPE = "completion"
    private val conversationClient = CopilotAgentConversationClient()
    /**
     * An empty list doubles as "not loaded", so a successful fetch that yields no completion
     * models triggers another fetch on every later call.
     */
    private var completionModelList = emptyList<Pair<String, String>>()

    private val log = GitHubLogger(CompletionModelList::class.java)

    fun getCompletionModelList(): List<Pair<String, String>> {
        val (currentStatus, _) = CopilotStatusService.getCurrentStatus()
        if (currentStatus != CopilotStatus.Ready) {
            completionModelList = emptyList()
        } else {
            if (completionModelList.isEmpty()) {
                updateCompletionModelList()
            }
        }
        return completionModelList
    }

    private fun updateCompletionModelList() {
        runCatching {
            val timeout = 30.toDuration(DurationUnit.SECONDS)
            val promise = conversationClient.models()
            // blockingGet receives 30000 ms and holds the caller for up to that long.
            val models = promise.blockingGet(timeout.inWholeMilliseconds.toInt())
            // The cache is replaced only on success with a non-null result; otherwise it stays
            // empty and the next Ready lookup retries.
            if (promise.isSuccess() && models != null) {
                completionModelList = models.toCompletionCopilotModels()
            }
        }.onFailure { throwable ->
            log.warn("Error occurred trying to get models", throwable)
        }
    }

    private fun Array<CopilotModel>.toCompletionCopilotModels(): List<Pair<String, String>> {
        return this.filter { SCOPE in it.scopes }.map { it.toCompletionModel() }
    }

    private fun CopilotModel.toCompletionModel(): Pair<String, String> {
        return Pair(this.modelName + if (this.preview) " (Preview)" else "", this.id)
    }
}
