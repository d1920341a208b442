/*
 * Bridges the agent process's tool-invocation JSON-RPC requests to a suspend handler supplied by
 * the caller. registerToolInvocationListener installs one listener for that command. Each incoming
 * request launches a coroutine that runs the handler and then completes a promise handed back to
 * the RPC layer, either with the handler's array value or with its exception.
 */
package com.github.cyvotia.chat.conversation.agent.tool

import com.github.cyvotia.CopilotPluginService
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import com.intellij.util.concurrency.AppExecutorUtil
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

internal class ToolClient : ConversationToolClient {
    companion object {
        private const val TOOL_COMMAND = "conversation/invokeClientTool"
    }

    private val agentService = CopilotAgentProcessService.getInstance()
    private val dispatcher = AppExecutorUtil.getAppExecutorService().asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one failed invocation from cancelling others that share this context,
     * and the dispatcher runs handlers on the application's shared executor.
     */
    private val coroutineContext = SupervisorJob() + CoroutineName("github.copilot.agent.tool.invocation") +
        dispatcher

    override fun registerToolInvocationListener(listener: suspend (ToolInvocationRequest) -> ToolInvocationResult) {
        agentService.addRequestListener(
            TOOL_COMMAND,
            object : JsonRpcRequestListener<ToolInvocationRequest, Array<Any?>> {
                override fun getRequestType(): Class<ToolInvocationRequest> {
                    return ToolInvocationRequest::class.java
                }

                override fun getResponseType(): Class<Array<Any?>> {
                    return Array<Any?>::class.java
                }

                override fun handleMessage(request: ToolInvocationRequest): Promise<Array<Any?>> {
                    val promise = AsyncPromise<Array<Any?>>()

                    // The promise is returned at once, so the RPC thread does not wait while the
                    // suspend handler runs.
                    CopilotPluginService.coroutineScope.launch(coroutineContext) {
                        try {
                            promise.setResult(listener(request).value)
                        } catch (e: Throwable) {
                            // Catching Throwable means any handler failure, cancellation included,
                            // completes the promise with an error instead of leaving it pending.
                            promise.setError(e)
                        }
                    }

                    return promise
                }
            }
        )
    }
}
