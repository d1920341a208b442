/*
 * Describes one model entry that Gson decodes from JSON, with each property bound to its
 * snake_case key through @SerializedName; capabilities, billing and policy are nested objects with
 * their own types.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Only the properties typed nullable are optional; id, name, version, model_picker_enabled,
 * capabilities and object have no default.
 */
data class ModelMetadata(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String,
    @SerializedName("version") val version: String,
    @SerializedName("model_picker_enabled") val modelPickerEnabled: Boolean,
    @SerializedName("is_chat_default") val isChatDefault: Boolean? = null,
    @SerializedName("is_chat_fallback") val isChatFallback: Boolean? = null,
    @SerializedName("capabilities") val capabilities: CopilotModelCapabilities,
    @SerializedName("billing") val billing: CopilotModelBilling? = null,
    @SerializedName("object") val modelObject: String,
    @SerializedName("preview") val preview: Boolean? = null,
    @SerializedName("policy") val policy: CopilotModelPolicy? = null,
    @SerializedName("supported_endpoints") val supportedEndpoints: List<String>? = null
)
