/*
 * Describes one BYOK model entry whose JSON keys match its field names, with deploymentUrl and
 * modelCapabilities optional.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command.byok

import com.github.cyvotia.chat.conversation.agent.rpc.command.BYOKModelCapabilities
import com.google.gson.annotations.SerializedName

/**
 * BYOKSaveModelCommand has the same fields plus an optional apiKey, so a listed entry can be sent
 * back to save it.
 */
data class BYOKModel(
    @SerializedName("modelId")
    val modelId: String,

    @SerializedName("providerName")
    val providerName: String,

    @SerializedName("isRegistered")
    val isRegistered: Boolean,

    @SerializedName("isCustomModel")
    val isCustomModel: Boolean,

    @SerializedName("deploymentUrl")
    val deploymentUrl: String? = null,

    @SerializedName("modelCapabilities")
    val modelCapabilities: BYOKModelCapabilities? = null
)
