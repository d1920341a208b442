/*
 * Handles incoming JSON-RPC coding agent message requests by passing each one to the
 * CodingAgentManager service. The declared request and response classes let the RPC layer
 * deserialize the request and send back an empty result.
 */
package com.github.cyvotia.github.codingAgent.lsp

import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.intellij.openapi.components.service
import com.intellij.util.application
import org.jetbrains.concurrency.Promise
import org.jetbrains.concurrency.Promises

class LspCodingAgentRequestListener(
    private val log: Logger = GitHubLogger(LspCodingAgentRequestListener::class.java)
) : JsonRpcRequestListener<CodingAgentMessageRequest, Void> {

    override fun getRequestType(): Class<CodingAgentMessageRequest> = CodingAgentMessageRequest::class.java
    override fun getResponseType(): Class<Void> = Void::class.java

    override fun handleMessage(request: CodingAgentMessageRequest): Promise<Void> {
        log.debug("received codingAgentMessage: $request")
        // Both paths return a resolved promise, so the sender gets a success reply even when the
        // hand-off throws, and the failure only shows in the log.
        return try {
            application.service<CodingAgentManager>().showCodingAgentMessage(request)
            Promises.resolvedPromise()
        } catch (ex: Throwable) {
            log.error("Failed to handle coding agent message request for ${request.prLink}", ex)
            Promises.resolvedPromise()
        }
    }
}
