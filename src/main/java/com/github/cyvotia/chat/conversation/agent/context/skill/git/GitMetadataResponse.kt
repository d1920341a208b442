/*
 * Gson-serialisable form of the Git metadata returned as conversation context, with the JSON keys
 * path, head and remotes; head and remotes may be null.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.git

import com.github.cyvotia.chat.conversation.agent.context.ConversationContextResponse
import com.google.gson.annotations.SerializedName

data class GitMetadataResponse(
    @SerializedName("path")
    val path: String,

    @SerializedName("head")
    val head: Head?,

    @SerializedName("remotes")
    val remotes: List<Remote>?,
) : ConversationContextResponse
