/*
 * Describes a JSON-RPC command that searches GitHub pull requests by a query, optionally scoped to
 * a workspace folder, and declares its response class for deserialization.
 */
package com.github.cyvotia.github.codingAgent

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class SearchGitHubPRCommand(
    @SerializedName("query") val query: String,
    @SerializedName("workspaceFolder") val workspaceFolder: String? = null
) : JsonRpcCommand<SearchGitHubPRCommandResponse> {
    override fun getCommandName(): String = COMMAND_NAME
    override fun getResponseType(): Class<SearchGitHubPRCommandResponse> = SearchGitHubPRCommandResponse::class.java

    companion object {
        /**
         * Method name sent over JSON-RPC and returned by getCommandName.
         */
        const val COMMAND_NAME = "githubApi/searchPR"
    }
}
