/*
 * Describes a model-listing request that carries an optional provider name and an optional
 * enableFetchUrl flag. It reports copilot/byok/listModels as its command name and
 * BYOKListModelsResponse as its reply type.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * BYOK List Models Command
 * Retrieves the models configured in the BYOK system.
 */
class BYOKListModelsCommand(
    @SerializedName("providerName")
    val providerName: String? = null,
    @SerializedName("enableFetchUrl")
    val enableFetchUrl: Boolean? = null
) : JsonRpcCommand<BYOKListModelsResponse> {

    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<BYOKListModelsResponse> = BYOKListModelsResponse::class.java

    companion object {
        /**
         * A compile-time constant, so callers can refer to the name without building an instance.
         */
        const val COMMAND_NAME = "copilot/byok/listModels"
    }
}
