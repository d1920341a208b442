package com.github.cyvotia.completion.context.provider

import com.google.gson.annotations.SerializedName

/**
 * Text document information for context resolution.
 *
 * @property uri Document URI
 * @property languageId Language identifier
 * @property version Document version
 */
data class TextDocument(
    @SerializedName("uri")
    val uri: String,
    @SerializedName("languageId")
    val languageId: String,
    @SerializedName("version")
    val version: Int
)
