package com.github.cyvotia.completion.context.provider

import com.google.gson.annotations.SerializedName

/**
 * Represents a code snippet
 *
 * @property uri The URI of the context item
 * @property value The context item's value
 * @property additionalUris Additional URIs of the context item
 */
data class CodeSnippet(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("value")
    val value: String,
    @SerializedName("additionalUris")
    val additionalUris: List<String>? = null,
) : ContextItem
