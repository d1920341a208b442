/*
 * Binds a caller-supplied handler to the agent's "conversation/context" JSON-RPC request, so each
 * incoming request is answered by that handler. The handler runs on the application executor pool,
 * not on the calling thread. Its returned array, or any throwable it raises, settles the promise
 * handed back to the RPC layer.
 */
package com.github.cyvotia.chat.conversation.agent.context

import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import com.intellij.util.concurrency.AppExecutorUtil
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.Promise

internal class ContextClient : ConversationContextClient {
    private val agentService: CopilotAgentProcessService = CopilotAgentProcessService.getInstance()

    override fun registerConversationContextListener(listener: (request: ConversationContextRequest) -> Array<*>) {
        agentService.addRequestListener(
            CONTEXT_COMMAND, object : JsonRpcRequestListener<ConversationContextRequest, Array<*>> {
                override fun getRequestType(): Class<ConversationContextRequest> = ConversationContextRequest::class.java
                @Suppress("UNCHECKED_CAST")
                override fun getResponseType(): Class<Array<*>> = Array<Any?>::class.java as Class<Array<*>>

                override fun handleMessage(request: ConversationContextRequest): Promise<Array<*>> {
                    val promise = AsyncPromise<Array<*>>()
                    val innerPromise = AsyncPromise<Any?>()
                    AppExecutorUtil.getAppExecutorService().execute {
                        try {
                            promise.setResult(listener.invoke(request))
                        } catch (e: Throwable) {
                            // A thrown handler error rejects the promise instead of escaping the
                            // pooled thread.
                            promise.setError(e)
                            return@execute
                        }
                        innerPromise.setResult(Unit)
                    }

                    return promise
                }
            })
    }

    companion object {
        private const val CONTEXT_COMMAND: String = "conversation/context"
    }
}
