package com.github.cyvotia.completion.context.provider

import com.google.gson.annotations.SerializedName

/**
 * Represents the context items provided by a single provider.
 *
 * @property id The ID of the provider.
 * @property contextItems The list of context items provided.
 */
data class ProvidedContext(
    @SerializedName("id")
    val id: String,
    @SerializedName("contextItems")
    val contextItems: List<ContextItem>
)
