/*
 * Describes a JSON-RPC request that removes a batch of context providers by id in one call; Gson
 * writes the list under the key "providers", and the reply is typed as
 * UnregisterContextProvidersResponse.
 */
package com.github.cyvotia.completion.context.provider.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Unregister context providers command.
 *
 * @property providers List of context providers to unregister
 */
data class UnregisterContextProvidersCommand(
    @SerializedName("providers")
    val providers: List<UnregisterContextProviderRequest>
) : JsonRpcCommand<UnregisterContextProvidersResponse> {

    override fun getCommandName(): String = COMMAND_NAME

    /**
     * Must name the same class as the generic parameter, because the erased generic type cannot
     * carry the reply type at runtime.
     */
    override fun getResponseType(): Class<UnregisterContextProvidersResponse> = UnregisterContextProvidersResponse::class.java

    companion object {
        const val COMMAND_NAME = "context/unregisterProviders"
    }
}
