package com.github.cyvotia.completion.context.provider.command

import com.google.gson.annotations.SerializedName

/**
 * Unregister context providers response.
 *
 * @property unregistered List of unregistered provider IDs
 * @property notUnregistered List of provider IDs that were not unregistered
 */
data class UnregisterContextProvidersResponse(
    @SerializedName("unregistered")
    val unregistered: List<String>,
    @SerializedName("notUnregistered")
    val notUnregistered: List<String>
)
