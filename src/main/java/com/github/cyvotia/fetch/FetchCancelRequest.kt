package com.github.cyvotia.fetch

import com.google.gson.annotations.SerializedName

/**
 * RPC contract for canceling fetch operations in the Copilot Agent.
 */
data class FetchCancelRequest(
    @SerializedName("workDoneToken")
    val workDoneToken: String,
)
