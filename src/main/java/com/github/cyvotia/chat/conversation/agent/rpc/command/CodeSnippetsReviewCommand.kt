/*
 * Defines the JSON-RPC request asking for a review of code snippets, with workspace folders
 * defaulting to null, whose reply is typed as CodeSnippetsReviewCommandResponse.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class CodeSnippetsReviewCommand(
    @SerializedName("snippets")
    val snippets: List<CodeSnippet>,
    @SerializedName("workspaceFolders")
    val workspaceFolders: List<WorkspaceFolderSchema>? = null
) : JsonRpcCommand<CodeSnippetsReviewCommandResponse> {
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<CodeSnippetsReviewCommandResponse> = CodeSnippetsReviewCommandResponse::class.java

    companion object {
        /**
         * Returned by getCommandName and reachable without building a command.
         */
        const val COMMAND_NAME = "copilot/codeReview/reviewSnippets"
    }
}
