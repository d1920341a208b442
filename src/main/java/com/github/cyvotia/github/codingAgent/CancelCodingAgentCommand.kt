/*
 * Describes a JSON-RPC request to cancel a coding agent task, found by pull request ID plus
 * repository owner and name. Gson writes each field under its annotated name.
 */
package com.github.cyvotia.github.codingAgent

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Command to cancel a coding agent task identified by its pull request ID
 */
data class CancelCodingAgentCommand(
    @SerializedName("pullRequestId")
    val pullRequestId: Long,
    
    @SerializedName("repoOwner")
    val repoOwner: String,
    
    @SerializedName("repoName")
    val repoName: String
) : JsonRpcCommand<CancelCodingAgentCommandResponse> {

    override fun getCommandName(): String = COMMAND_NAME
    /**
     * Declares CancelCodingAgentCommandResponse as the reply type, matching the type argument
     * given to JsonRpcCommand.
     */
    override fun getResponseType(): Class<CancelCodingAgentCommandResponse> = CancelCodingAgentCommandResponse::class.java

    companion object {
        const val COMMAND_NAME = "githubApi/cancelCodingAgent"
    }
}
