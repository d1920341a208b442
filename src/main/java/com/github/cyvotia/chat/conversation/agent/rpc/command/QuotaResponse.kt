/*
 * Bundles one QuotaUsage each for chat, completions and premium interactions with the plan name
 * and the reset date, both kept as raw strings.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class QuotaResponse(
    @SerializedName("chat") val chat: QuotaUsage,
    @SerializedName("completions") val completions: QuotaUsage,
    @SerializedName("premiumInteractions") val premiumInteractions: QuotaUsage,
    @SerializedName("copilotPlan") val copilotPlan: String,
    @SerializedName("resetDate") val resetDate: String
)
