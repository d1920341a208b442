/*
 * Holds the reply to a commit-message generation request: the message text.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class GitCommitGenerateCommandResponse(
    @SerializedName("commitMessage")
    val commitMessage: String
)
