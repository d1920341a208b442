package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * BYOK Save API Key Command
 * Saves an API key for a provider in the BYOK system.
 */
class BYOKSaveApiKeyCommand(
    @SerializedName("providerName")
    val providerName: String,

    @SerializedName("apiKey")
    val apiKey: String,

    @SerializedName("modelId")
    val modelId: String? = null
) : JsonRpcCommand<BYOKSaveApiKeyResponse> {

    /**
     * Sent under this method name, with providerName, apiKey and modelId as the request fields.
     */
    override fun getCommandName(): String = COMMAND_NAME

    /**
     * The reply carries a success flag and an optional message, not the stored key.
     */
    override fun getResponseType(): Class<BYOKSaveApiKeyResponse> = BYOKSaveApiKeyResponse::class.java

    companion object {
        const val COMMAND_NAME = "copilot/byok/saveApiKey"
    }
}
