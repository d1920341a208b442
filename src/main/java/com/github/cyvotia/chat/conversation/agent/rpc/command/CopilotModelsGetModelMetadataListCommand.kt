/*
 * Parameterless JSON-RPC request for model metadata, sent under COMMAND_NAME; unlike the models
 * command, its reply type is one CopilotModelsGetModelMetadataListCommandResponse object rather
 * than an array.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

class CopilotModelsGetModelMetadataListCommand :
    JsonRpcCommand<CopilotModelsGetModelMetadataListCommandResponse> {

    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<CopilotModelsGetModelMetadataListCommandResponse> {
        return CopilotModelsGetModelMetadataListCommandResponse::class.java
    }

    companion object {
        const val COMMAND_NAME: String = "copilot/models/getModelMetadataList"
    }
}
