package com.github.cyvotia.fetch

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification
import com.google.gson.annotations.SerializedName

/**
 * RPC contract for the $/progress notification in the Copilot Agent.
 *
 * This notification is used to send streaming data to the agent.
 */
data class FetchProgress(
    @SerializedName("token")
    val token: String,

    @SerializedName("value")
    val value: FetchProgressValue,
) : JsonRpcNotification {
    /**
     * Standard $/progress method; token carries the fetch's workDoneToken.
     */
    override fun getCommandName(): String =
        "$/progress"
}
