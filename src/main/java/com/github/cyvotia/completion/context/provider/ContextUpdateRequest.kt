package com.github.cyvotia.completion.context.provider

import com.google.gson.annotations.SerializedName

/**
 * Request from the agent to get context updates.
 *
 * @property partialResultToken The token to use for sending partial updates.
 * @property providerId The ID of the provider to get updates from.
 * @property textDocument The document the context is for.
 * @property position The cursor position in the document.
 * @property data Additional request data.
 */
data class ContextUpdateRequest(
    @SerializedName("partialResultToken")
    val partialResultToken: String,
    @SerializedName("providerId")
    val providerId: String,
    @SerializedName("textDocument")
    val textDocument: TextDocument,
    @SerializedName("position")
    val position: Position,
    @SerializedName("data")
    val data: Any?
)
