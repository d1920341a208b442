/*
 * Brokers MCP elicitation requests and their replies as an application-level service.
 * acquireElicitationAsync publishes a request on ElicitationListener.TOPIC, briefly waits for a
 * listener to acknowledge it, and then waits for a reply keyed by the request's identifier.
 * accept, cancel, error and cancelAwaitingJob each send that reply through the shared
 * responseManager. They also drop any callback registered with setCancellationCallback, but only
 * cancel and cancelAwaitingJob run it. All asynchronous work runs in the injected coroutineScope.
 */
package com.github.cyvotia.mcp.agent.lsp

import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.util.AcknowledgeTokenProvider
import com.github.cyvotia.util.ResponseManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.AsyncPromise
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class ElicitationManager(private val coroutineScope: CoroutineScope) {
    companion object {
        val instance get() = service<ElicitationManager>()
    }

    private val log = GitHubLogger(this::class.java)

    private val acknowledgeTokenProvider
        get() = service<AcknowledgeTokenProvider>()
    /**
     * Callbacks keyed by identifier. It is a ConcurrentHashMap because it is touched from the EDT,
     * from coroutines and from callers' threads.
     */
    private val cancellationCallbacks: MutableMap<ElicitationInvocationIdentifier, () -> Unit> = ConcurrentHashMap()
    
    /**
     * Created and started on first use, so startup runs only once, inside the service's scope.
     */
    private val responseManager: ResponseManager<ElicitationInvocationIdentifier, MCPElicitationResponse> by lazy {
        ResponseManager<ElicitationInvocationIdentifier, MCPElicitationResponse>(coroutineScope).apply {
            startup()
        }
    }

    fun acquireElicitationAsync(
        request: MCPElicitationRequest
    ): AsyncPromise<MCPElicitationResponse> {
        val promise = AsyncPromise<MCPElicitationResponse>()
        val identifier = request.identifier
        coroutineScope.launch {
            try {
                // Cancel the elicitation if no listener acknowledges it in time.
                val acknowledged = acknowledgeTokenProvider.createToken().use { acknowledgeToken ->
                    application.messageBus
                        .syncPublisher(ElicitationListener.TOPIC)
                        .onElicitationRequest(request, acknowledgeToken)
                    // The listener was called synchronously above. A false result from this 1000L
                    // wait means no listener acknowledged the request, and use closes the token
                    // either way.
                    acknowledgeToken.awaitAcknowledge(1000L)
                }
                promise.setResult(
                    if (!acknowledged) {
                        MCPElicitationResponse(action = "cancel", content = null)
                    } else {
                        // Suspends until accept, cancel, error or cancelAwaitingJob sends a
                        // response for this identifier.
                        responseManager.awaitResponse(identifier)
                    }
                )
            } catch (e: Exception) {
                log.warn("failed to acquire elicitation: ${request.identifier}", e)
                // Any exception, including coroutine cancellation, rejects the promise so it is
                // not left pending.
                promise.setError(e)
            }
        }
        return promise
    }

    suspend fun accept(
        identifier: ElicitationInvocationIdentifier,
        content: Map<String, Any>?,
    ) {
        responseManager.sendResponse(
            identifier,
            MCPElicitationResponse(action = "accept", content = content)
        )
        cancellationCallbacks.remove(identifier)
    }

    suspend fun cancel(identifier: ElicitationInvocationIdentifier) {
        responseManager.sendResponse(
            identifier,
            MCPElicitationResponse(action = "cancel", content = null)
        )
        // Unlike accept and error, cancel also runs the registered callback, and it does so on the
        // EDT.
        runInEdt {
            cancellationCallbacks.remove(identifier)?.invoke()
        }
    }

    suspend fun error(identifier: ElicitationInvocationIdentifier) {
        responseManager.sendResponse(
            identifier,
            MCPElicitationResponse(action = "cancel", content = null)
        )
        cancellationCallbacks.remove(identifier)
    }

    fun cancelAwaitingJob(identifier: ElicitationInvocationIdentifier) {
        coroutineScope.launch {
            responseManager.sendResponse(
                identifier,
                MCPElicitationResponse(action = "cancel", content = null)
            )
            // The cancel reply is sent before the wait is cancelled. The callback then runs on the
            // scope's thread, not on the EDT.
            responseManager.cancelAwaitingJob(identifier)
            cancellationCallbacks.remove(identifier)?.invoke()
        }
    }

    /**
     * A later call for the same identifier replaces the earlier callback.
     */
    fun setCancellationCallback(identifier: ElicitationInvocationIdentifier, callback: () -> Unit) {
        cancellationCallbacks[identifier] = callback
    }
}
