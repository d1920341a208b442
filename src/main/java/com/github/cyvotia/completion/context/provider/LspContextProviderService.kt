/*
 * Routes context provider calls to the agent process service, which is looked up again on every
 * call. Register and unregister commands are passed to the agent, and its promises are returned
 * unchanged. Context updates go out as "$/progress" notifications tagged with the request's
 * partial result token. Incoming "context/update" requests are handled by one agent listener,
 * installed on the first onContextUpdateRequest call and guarded by an atomic flag. That listener
 * runs each request on the application executor and answers once the callback finishes.
 */
package com.github.cyvotia.completion.context.provider

import com.github.cyvotia.completion.context.provider.command.RegisterContextProvidersCommand
import com.github.cyvotia.completion.context.provider.command.RegisterContextProvidersResponse
import com.github.cyvotia.completion.context.provider.command.UnregisterContextProvidersCommand
import com.github.cyvotia.completion.context.provider.command.UnregisterContextProvidersResponse
import com.github.cyvotia.lang.agent.CopilotAgentProcessService
import com.github.cyvotia.lang.agent.rpc.JsonRpcRequestListener
import com.intellij.openapi.components.service
import com.intellij.util.concurrency.AppExecutorUtil
import org.jetbrains.concurrency.AsyncPromise
import org.jetbrains.concurrency.CancellablePromise
import org.jetbrains.concurrency.Promise
import java.util.concurrent.atomic.AtomicBoolean

internal class LspContextProviderService() :
    ContextProviderService {

    private fun getAgentService(): CopilotAgentProcessService {
        return service<CopilotAgentProcessService>()
    }

    override fun registerProviders(command: RegisterContextProvidersCommand): CancellablePromise<RegisterContextProvidersResponse> {
        return getAgentService().executeCommand(command)
    }

    override fun unregisterProviders(command: UnregisterContextProvidersCommand): CancellablePromise<UnregisterContextProvidersResponse> {
        return getAgentService().executeCommand(command)
    }

    /**
     * Only the first callback passed in is ever connected; any later call finds the flag already
     * true and returns without effect, so its callback is never invoked.
     */
    override fun onContextUpdateRequest(listener: (request: ContextUpdateRequest) -> Unit) {
        // The agent request listener is registered only once
        if (isUpdateListenerRegistered.compareAndSet(false, true)) {
            getAgentService().addRequestListener(
                "context/update",
                object : JsonRpcRequestListener<ContextUpdateRequest, List<*>> {
                    override fun handleMessage(request: ContextUpdateRequest): Promise<List<*>> {
                        val promise = AsyncPromise<List<*>>()
                        val promiseInner = AsyncPromise<Any?>()
                        // The callback runs on a pooled thread, and the returned promise completes
                        // only after it returns, so the agent's reply waits for the callback.
                        AppExecutorUtil.getAppExecutorService().execute {
                            try {
                                listener(request)
                                // Success is answered with a ContextItems value, and a thrown
                                // error fails the reply instead.
                                promise.setResult(ContextItems())
                            } catch (e: Throwable) {
                                promiseInner.setError(e)
                                promise.setError(e)
                                return@execute
                            }
                            promiseInner.setResult(Unit)
                        }
                        return promise
                    }

                    override fun getRequestType(): Class<ContextUpdateRequest> {
                        return ContextUpdateRequest::class.java
                    }

                    // The raw List class is given because a Class object cannot carry the element
                    // type.
                    override fun getResponseType(): Class<List<*>> {
                        return List::class.java
                    }

                }
            )
        }
    }

    override fun sendContextUpdate(partialResultToken: String, context: List<ContextItem>) {
        getAgentService().executeNotification(
            ContextUpdateNotification(
                partialResultToken,
                context
            )
        )
    }

    /**
     * Shared by every onContextUpdateRequest call on this instance; it is set once and never
     * reset.
     */
    private val isUpdateListenerRegistered = AtomicBoolean(false)
}
