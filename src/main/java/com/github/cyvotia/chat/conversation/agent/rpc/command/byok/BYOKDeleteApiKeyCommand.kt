/*
 * JSON-RPC command that deletes the API key stored for one provider. providerName is its only
 * serialized field. The reply is decoded into BYOKDeleteApiKeyResponse, the type returned by
 * getResponseType.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

// ============================================================
// APIKEY_DELETE
// ============================================================

/**
 * Delete an API key for a BYOK provider.
 */
class BYOKDeleteApiKeyCommand(
    @SerializedName("providerName")
    val providerName: String
) : JsonRpcCommand<BYOKDeleteApiKeyResponse> {

    companion object {
        /**
         * The method name sent over the wire. As a const it can be read without building a
         * command.
         */
        const val COMMAND_NAME = "copilot/byok/deleteApiKey"
    }

    override fun getCommandName(): String = COMMAND_NAME
    override fun getResponseType(): Class<BYOKDeleteApiKeyResponse> = BYOKDeleteApiKeyResponse::class.java
}
