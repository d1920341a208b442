/*
 * Defines a JSON-RPC command that sends a model name and a status string under the keys "model"
 * and "status", and expects a String reply.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Sets the policy status of a model.
 */
class CopilotSetModelPolicyCommand(
    @SerializedName("model") val model: String,
    @SerializedName("status") val status: String
) : JsonRpcCommand<String> {

    companion object {
        const val COMMAND_NAME = "copilot/setModelPolicy"
    }

    override fun getCommandName(): String = COMMAND_NAME

    /**
     * The reply to this command is read as a plain String.
     */
    override fun getResponseType(): Class<String> = String::class.java
}
