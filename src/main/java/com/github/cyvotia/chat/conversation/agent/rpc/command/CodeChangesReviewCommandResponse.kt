/*
 * Holds the review comments returned for a code-changes review request.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class CodeChangesReviewCommandResponse(
    @SerializedName("comments")
    val comments: List<ReviewComment>
)
