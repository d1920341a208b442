/*
 * Holds an organization's login and name from JSON; either may be null.
 */
package com.github.cyvotia.chat.conversation.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class Organization(
    @SerializedName("login") val login: String? = null,
    @SerializedName("name") val name: String? = null
)
