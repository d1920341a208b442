/*
 * Answers the agent process's tool-confirmation JSON-RPC requests by asking
 * ToolConfirmationManager for the user's decision. The first call to execute registers one
 * listener for the confirmation command. Each incoming request is handled in a coroutine on the
 * application executor pool, and the listener hands back a promise that is completed with the
 * result's value. Accept decisions become accept results, while dismissals, timeouts, invalid
 * requests and thrown exceptions all become dismissals, most of them with an error code.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.chat.conversation.agent.rpc.RpcError
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.util.application
import com.intellij.util.concurrency.AppExecutorUtil
import java.net.HttpURLConnection
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

class ConversationToolConfirmationClient(private val coroutineScope: CoroutineScope) : ProjectActivity {
    private val agentService = CopilotAgentProcessService.getInstance()
    private val dispatcher: ExecutorCoroutineDispatcher = AppExecutorUtil.getAppExecutorService().asCoroutineDispatcher()
    /**
     * Passing this context to launch makes the SupervisorJob, not the injected scope's job, the
     * parent of each handler coroutine, so one failing handler does not cancel the others.
     */
    private val coroutineContext  = SupervisorJob() + CoroutineName("github.copilot.agent.tool.confirmation") + dispatcher
    /**
     * Guards execute so the listener is registered only once, even if the activity runs for
     * several projects.
     */
    private val hasRun = AtomicBoolean(false)

    /**
     * The service is looked up from the application container on every access rather than cached.
     */
    private val toolConfirmationManager: ToolConfirmationManager
        get() = application.service<ToolConfirmationManager>()

    private fun registerToolConfirmationListener(listener: suspend (ToolConfirmationRequest) -> ToolConfirmationResult) {
        agentService.addRequestListener(
            TOOL_CONFIRMATION_COMMAND,
            object : JsonRpcRequestListener<ToolConfirmationRequest, Array<Any?>> {
                override fun getRequestType(): Class<ToolConfirmationRequest> = ToolConfirmationRequest::class.java
                override fun getResponseType(): Class<Array<Any?>> = Array<Any?>::class.java

                override fun handleMessage(request: ToolConfirmationRequest): Promise<Array<Any?>> {
                    val promise = AsyncPromise<Array<Any?>>()

                    // The promise is returned at once and completed later; the handler catches
                    // exceptions, so a failure still ends with a dismissal value being set.
                    coroutineScope.launch(coroutineContext) {
                        val result = listener(request)
                        promise.setResult(result.value)
                    }

                    return promise
                }
            })
    }

    private suspend fun handleToolConfirmation(request: ToolConfirmationRequest): ToolConfirmationResult {
        return try {
            handleToolConfirmationUnsafe(request)
        } catch (error: Exception) {
            // Any exception becomes a dismissal with code 500 carrying the exception's message, or
            // "unknown error" when that message is null.
            ToolConfirmationResult.dismiss(RpcError(500, message = error.message ?: "unknown error"))
        }
    }

    private suspend fun handleToolConfirmationUnsafe(request: ToolConfirmationRequest): ToolConfirmationResult {
        // When the manager gives back a null decision, the request is treated as invalid and
        // dismissed with code 500.
        val decision = toolConfirmationManager.acquireConfirmation(request)
            ?: return ToolConfirmationResult.dismiss(RpcError(500, message = "invalid tool confirmation request"))

        // Both accept variants give the same plain accept, and a timeout is dismissed with code
        // 408, which is HttpURLConnection.HTTP_CLIENT_TIMEOUT.
        return when (decision) {
            is UserToolConfirmationDecision.Accepted,
            is UserToolConfirmationDecision.AcceptedForSession -> ToolConfirmationResult.accept()
            is UserToolConfirmationDecision.Dismissed -> ToolConfirmationResult.dismiss()
            is UserToolConfirmationDecision.TimedOut -> ToolConfirmationResult.dismiss(
                RpcError(code = HttpURLConnection.HTTP_CLIENT_TIMEOUT, message = "Tool confirmation request timed out. User did not respond within the allowed time.")
            )
        }
    }

    override suspend fun execute(project: Project) {
        // getAndSet returns the previous flag, so only the first caller registers the listener and
        // every later call returns at once.
        if (hasRun.getAndSet(true)) return
        registerToolConfirmationListener(::handleToolConfirmation)
    }

    companion object {
        private const val TOOL_CONFIRMATION_COMMAND = "conversation/invokeClientToolConfirmation"
    }
}
