/*
 * Owner record read from JSON; login, id and type are declared non-null, while the snake_case
 * parent_login and parent_id fields are optional.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class McpRegistryOwner(
    @SerializedName("login")
    val login: String,
    @SerializedName("id")
    val id: Long,
    @SerializedName("type")
    val type: String,
    @SerializedName("parent_login")
    val parentLogin: String?,
    @SerializedName("parent_id")
    val parentId: Long?
)
