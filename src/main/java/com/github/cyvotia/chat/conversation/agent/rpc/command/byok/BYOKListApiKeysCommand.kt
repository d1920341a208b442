/*
 * JSON-RPC command that lists API key information. Both filters default to null, so the command
 * can be built with no arguments.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * List API key information for BYOK providers.
 */
class BYOKListApiKeysCommand(
    @SerializedName("providerName")
    val providerName: String? = null,

    @SerializedName("modelId")
    val modelId: String? = null
) : JsonRpcCommand<BYOKListApiKeysResponse> {

    companion object {
        const val COMMAND_NAME = "copilot/byok/listApiKeys"
    }

    override fun getCommandName(): String = COMMAND_NAME
    /**
     * The reply is decoded into BYOKListApiKeysResponse through this class.
     */
    override fun getResponseType(): Class<BYOKListApiKeysResponse> = BYOKListApiKeysResponse::class.java
}
