package com.github.cyvotia.completion.context.provider.command

import com.google.gson.annotations.SerializedName

/**
 * Register context providers response.
 *
 * @property registered List of registered provider IDs
 * @property unregistered List of provider IDs that were not registered
 */
data class RegisterContextProvidersResponse(
    @SerializedName("registered")
    val registered: List<String>,
    @SerializedName("unregistered")
    val unregistered: List<String>
)
