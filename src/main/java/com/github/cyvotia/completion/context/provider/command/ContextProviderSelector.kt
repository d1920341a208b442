package com.github.cyvotia.completion.context.provider.command

import com.google.gson.annotations.SerializedName

/**
 * Document selector for context providers.
 *
 * @property language Language identifier (optional)
 * @property scheme URI scheme (optional)
 * @property pattern Document pattern (optional)
 */
data class ContextProviderSelector(
    @SerializedName("language")
    val language: String? = null,
    @SerializedName("scheme")
    val scheme: String? = null,
    @SerializedName("pattern")
    val pattern: String? = null
)
