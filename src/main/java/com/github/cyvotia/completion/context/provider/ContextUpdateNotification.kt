package com.github.cyvotia.completion.context.provider

import com.github.cyvotia.lang.agent.rpc.JsonRpcNotification
import com.google.gson.annotations.SerializedName

/**
 * Notification sent to the agent with updated context items.
 *
 * @property partialResultToken The token identifying the original context request that is being updated.
 * @property value The updated context items.
 */
internal data class ContextUpdateNotification(
    @SerializedName("partialResultToken")
    val partialResultToken: String,
    @SerializedName("value")
    val value: List<ContextItem>
) : JsonRpcNotification {
    /**
     * Sent as the LSP "$/progress" notification, so the agent matches each update to its request
     * by partialResultToken.
     */
    override fun getCommandName(): String = "$/progress"
}
