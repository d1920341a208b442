package com.github.cyvotia.completion.context.provider.command

import com.google.gson.annotations.SerializedName

/**
 * Context provider unregistration request item.
 *
 * @property id Provider identifier to remove
 */
data class UnregisterContextProviderRequest(
    @SerializedName("id")
    val id: String
)
