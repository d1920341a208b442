/*
 * Holds the review comments returned for a snippets review request, as JSON.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class CodeSnippetsReviewCommandResponse(
    @SerializedName("comments")
    val comments: List<ReviewComment>
)
