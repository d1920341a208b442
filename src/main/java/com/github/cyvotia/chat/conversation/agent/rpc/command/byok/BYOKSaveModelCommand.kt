/*
 * Builds a save request for one model configuration, keyed by provider name and model ID and
 * carrying registration and custom-model flags. It reports copilot/byok/saveModel as its command
 * name and expects BYOKSaveModelResponse back. The deployment URL, API key and capabilities
 * default to null when the caller leaves them out.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.BYOKModelCapabilities
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * BYOK Save Model Command
 * Saves a single model configuration in the BYOK system.
 */
class BYOKSaveModelCommand(
    @SerializedName("providerName")
    val providerName: String,

    @SerializedName("modelId")
    val modelId: String,

    @SerializedName("isRegistered")
    val isRegistered: Boolean,

    @SerializedName("isCustomModel")
    val isCustomModel: Boolean,

    @SerializedName("deploymentUrl")
    val deploymentUrl: String? = null,

    @SerializedName("apiKey")
    val apiKey: String? = null,

    @SerializedName("modelCapabilities")
    val modelCapabilities: BYOKModelCapabilities? = null
) : JsonRpcCommand<BYOKSaveModelResponse> {

    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<BYOKSaveModelResponse> = BYOKSaveModelResponse::class.java

    companion object {
        /**
         * Returned by getCommandName for every instance, so all model saves share this one command
         * name.
         */
        const val COMMAND_NAME = "copilot/byok/saveModel"
    }
}
