/*
 * Describes a JSON-RPC request for a pull request's changed files, found by repository owner and
 * name. Its declared reply type is ListPrChangedFilesCommandResponse.
 */
package com.github.cyvotia.github.codingAgent

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Takes the pull request number, not the Long id that CancelCodingAgentCommand uses.
 */
data class ListPrChangedFilesCommand(
    @SerializedName("pullRequestNumber")
    val pullRequestNumber: Int,
    @SerializedName("repoOwner") val repoOwner: String,
    @SerializedName("repoName") val repoName: String
) : JsonRpcCommand<ListPrChangedFilesCommandResponse> {
    override fun getCommandName(): String = COMMAND_NAME
    override fun getResponseType(): Class<ListPrChangedFilesCommandResponse> = ListPrChangedFilesCommandResponse::class.java

    companion object {
        const val COMMAND_NAME = "githubApi/listPullRequestChangedFiles"
    }
}
