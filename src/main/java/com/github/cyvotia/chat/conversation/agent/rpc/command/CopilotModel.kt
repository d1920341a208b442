/*
 * Holds one model entry from the server, with field names fixed by SerializedName, plus helpers
 * that read its capability and provider fields.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class CopilotModel(
    @SerializedName("modelFamily")
    val modelFamily: String,

    @SerializedName("modelName")
    val modelName: String,

    @SerializedName("id")
    val id: String,

    @SerializedName("modelPolicy")
    val modelPolicy: CopilotModelPolicy?,

    @SerializedName("scopes")
    val scopes: Array<String>,

    @SerializedName("preview")
    val preview: Boolean,

    @SerializedName("isChatDefault")
    val isChatDefault: Boolean,

    @SerializedName("isChatFallback")
    val isChatFallback: Boolean,

    @SerializedName("capabilities")
    val capabilities: CopilotModelCapabilities,

    @SerializedName("billing")
    val billing: CopilotModelBilling?,

    @SerializedName("providerName")
    val providerName: String?,

    @SerializedName("byokCapabilities")
    val byokCapabilities: BYOKModelCapabilities?
) {
    /**
     * Returns only modelName, so anywhere the model is shown as text shows just its name.
     */
    override fun toString(): String {
        return modelName
    }

    /**
     * Reads the vision flag nested two levels down, in capabilities.supports.
     */
    fun supportsVision(): Boolean {
        return capabilities.supports.vision
    }

    /**
     * True whenever providerName is present; byokCapabilities is not checked.
     */
    fun isBYOK(): Boolean {
        return providerName != null
    }
}
