/*
 * Declares the calls the ContextProvider companion uses to register and unregister providers, hear
 * update requests and stream context batches back.
 */
package com.github.cyvotia.completion.context.provider

import com.github.cyvotia.completion.context.provider.command.RegisterContextProvidersCommand
import com.github.cyvotia.completion.context.provider.command.RegisterContextProvidersResponse
import com.github.cyvotia.completion.context.provider.command.UnregisterContextProvidersCommand
import com.github.cyvotia.completion.context.provider.command.UnregisterContextProvidersResponse
import org.jetbrains.concurrency.CancellablePromise

internal interface ContextProviderService {
    fun registerProviders(command: RegisterContextProvidersCommand): CancellablePromise<RegisterContextProvidersResponse>

    fun unregisterProviders(command: UnregisterContextProvidersCommand): CancellablePromise<UnregisterContextProvidersResponse>

    /**
     * The companion sets one listener on its first register call; requests with no pending update
     * channel are ignored.
     */
    fun onContextUpdateRequest(listener: (ContextUpdateRequest) -> Unit)

    /**
     * Called for each batch read from a pending channel, with that request's token.
     */
    fun sendContextUpdate(partialResultToken: String, context: List<ContextItem>)
}
