package com.github.cyvotia.completion.context.provider

import com.google.gson.annotations.SerializedName

/**
 * Represents the collection of context items provided by multiple providers.
 *
 * @property providers A list of all providers that added context items.
 * @property updating Optional list of provider IDs that are still updating context.
 */
data class ProvidedContexts(
    @SerializedName("providers")
    val providers: List<ProvidedContext>,
    @SerializedName("updating")
    val updating: List<String>? = null,
)
