/*
 * Describes a JSON-RPC request that registers a batch of context providers in one call; Gson
 * writes the list under the key "providers", and the reply is typed as
 * RegisterContextProvidersResponse.
 */
package com.github.cyvotia.completion.context.provider.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Register context providers command.
 *
 * @property providers List of context providers to register
 */
data class RegisterContextProvidersCommand(
    @SerializedName("providers")
    val providers: List<RegisterContextProviderRequest>
) : JsonRpcCommand<RegisterContextProvidersResponse> {

    override fun getCommandName(): String = COMMAND_NAME

    /**
     * The generic parameter is erased at runtime, so this class token is what carries the reply
     * type.
     */
    override fun getResponseType(): Class<RegisterContextProvidersResponse> = RegisterContextProvidersResponse::class.java

    companion object {
        const val COMMAND_NAME = "context/registerProviders"
    }
}
