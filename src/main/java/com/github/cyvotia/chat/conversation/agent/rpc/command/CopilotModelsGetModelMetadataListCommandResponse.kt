package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Model metadata list response.
 */
data class CopilotModelsGetModelMetadataListCommandResponse(
    @SerializedName("models") val models: List<ModelMetadata>,
    @SerializedName("xGithubRequestId") val xGithubRequestId: String? = null
)
