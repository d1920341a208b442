/*
 * Defines the JSON-RPC request asking for a review of file changes, sent with optional workspace
 * folders, whose reply is typed as CodeChangesReviewCommandResponse.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class CodeChangesReviewCommand(
    @SerializedName("changes")
    val changes: List<CodeChanges>,
    @SerializedName("workspaceFolders")
    val workspaceFolders: List<WorkspaceFolderSchema>? = null
) : JsonRpcCommand<CodeChangesReviewCommandResponse> {
    override fun getCommandName(): String = COMMAND_NAME
    override fun getResponseType(): Class<CodeChangesReviewCommandResponse> = CodeChangesReviewCommandResponse::class.java

    companion object {
        /**
         * Returned by getCommandName and reachable through the companion without an instance.
         */
        const val COMMAND_NAME = "copilot/codeReview/reviewChanges"
    }
}
