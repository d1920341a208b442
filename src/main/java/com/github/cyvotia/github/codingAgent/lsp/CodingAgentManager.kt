/*
 * Application-level service that forwards coding agent messages onto the application message bus,
 * so listeners subscribed to CodingAgentRequestListener.TOPIC receive them.
 */
package com.github.cyvotia.github.codingAgent.lsp

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.intellij.openapi.components.Service
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Service(Service.Level.APP)
class CodingAgentManager(
    private val coroutineScope: CoroutineScope
) {
    private val log = GitHubLogger(CodingAgentManager::class.java)

    fun showCodingAgentMessage(request: CodingAgentMessageRequest) {
        // Publishing runs in a launched coroutine, so the caller returns before listeners finish,
        // and listener exceptions are logged here instead of reaching the caller.
        coroutineScope.launch {
            try {
                application.messageBus.syncPublisher(CodingAgentRequestListener.TOPIC)
                    .onCodingAgentMessage(request)
            } catch (e: Exception) {
                log.error("failed to show coding agent message: ${request.prLink}", e)
            }
        }
    }
}
