package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Name and token limits may be null when not supplied; toolCalling and vision are non-null, so
 * Gson reads a missing key as false.
 */
@Suppress("PropertyName")
data class BYOKModelCapabilities(
    /**
     * Display name for the model
     */
    @SerializedName("name") val name: String?,
    /**
     * Maximum number of input tokens for the model
     */
    @SerializedName("maxInputTokens") val maxInputTokens: Int?,
    /**
     * Maximum number of output tokens for the model
     */
    @SerializedName("maxOutputTokens") val maxOutputTokens: Int?,
    /**
     * Whether to enable or disable tool calling for this model
     */
    @SerializedName("toolCalling") val toolCalling: Boolean,
    /**
     * Whether to enable or disable vision for this model
     */
    @SerializedName("vision") val vision: Boolean,
)
