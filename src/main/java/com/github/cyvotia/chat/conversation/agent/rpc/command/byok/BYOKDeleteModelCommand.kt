/*
 * JSON-RPC command that removes one custom model. The model is identified by both providerName and
 * modelId, and neither may be null.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

// ============================================================
// MODEL_DELETE
// ============================================================

/**
 * Delete a custom model for a BYOK provider.
 */
class BYOKDeleteModelCommand(
    @SerializedName("providerName")
    val providerName: String,

    @SerializedName("modelId")
    val modelId: String
) : JsonRpcCommand<BYOKDeleteModelResponse> {

    companion object {
        const val COMMAND_NAME = "copilot/byok/deleteModel"
    }

    override fun getCommandName(): String = COMMAND_NAME
    /**
     * The caller decodes the reply into this type, which reports success and an optional message.
     */
    override fun getResponseType(): Class<BYOKDeleteModelResponse> = BYOKDeleteModelResponse::class.java
}
