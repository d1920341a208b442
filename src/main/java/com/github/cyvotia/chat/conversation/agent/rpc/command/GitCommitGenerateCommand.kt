/*
 * Describes a request that sends change strings plus optional commit history and a workspace
 * folder, and expects a reply holding the generated commit message.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Command to generate a Git commit message from the given changes and commit history.
 */
data class GitCommitGenerateCommand(
    @SerializedName("changes")
    val changes: List<String>,
    @SerializedName("userCommits")
    val userCommits: List<String> = emptyList(),
    @SerializedName("recentCommits")
    val recentCommits: List<String> = emptyList(),
    @SerializedName("workspaceFolder")
    val workspaceFolder: String? = null
) : JsonRpcCommand<GitCommitGenerateCommandResponse> {

    /**
     * Only changes must be given: both history lists default to empty and workspaceFolder to null,
     * so a caller may pass changes alone.
     */
    override fun getCommandName(): String = COMMAND_NAME

    override fun getResponseType(): Class<GitCommitGenerateCommandResponse> = GitCommitGenerateCommandResponse::class.java

    companion object {
        const val COMMAND_NAME = "git/commitGenerate"
    }
}
