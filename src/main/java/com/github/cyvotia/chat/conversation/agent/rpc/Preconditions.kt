package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

/**
 * Outcome of the precondition evaluations.
 */
data class Preconditions(
    /** Aggregated status */
    @SerializedName("status") val status: String,
    @SerializedName("results") val results: List<Precondition>,
)
