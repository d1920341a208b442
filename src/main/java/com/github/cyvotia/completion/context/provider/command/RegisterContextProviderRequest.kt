package com.github.cyvotia.completion.context.provider.command

import com.google.gson.annotations.SerializedName

/**
 * Context provider registration request item.
 *
 * @property id Provider identifier
 * @property selector Document selectors where this provider should be used
 */
data class RegisterContextProviderRequest(
    @SerializedName("id")
    val id: String,
    @SerializedName("selector")
    val selector: List<ContextProviderSelector>
)
