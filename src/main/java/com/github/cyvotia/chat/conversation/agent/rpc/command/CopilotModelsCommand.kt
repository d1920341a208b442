/*
 * Parameterless JSON-RPC request sent under COMMAND_NAME, whose declared reply type is an array of
 * CopilotModel.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand

class CopilotModelsCommand : JsonRpcCommand<Array<CopilotModel>> {

    override fun getCommandName(): String {
        return COMMAND_NAME
    }

    override fun getResponseType(): Class<Array<CopilotModel>> {
        return Array<CopilotModel>::class.java
    }

    companion object {
        const val COMMAND_NAME = "copilot/models"
    }
}
