/*
 * Reports how much of one quota remains as a Double percentage, with flags for unlimited use and
 * permitted overage.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class QuotaUsage(
    @SerializedName("percentRemaining") val percentRemaining: Double,
    @SerializedName("unlimited") val unlimited: Boolean,
    @SerializedName("overagePermitted") val overagePermitted: Boolean
)
