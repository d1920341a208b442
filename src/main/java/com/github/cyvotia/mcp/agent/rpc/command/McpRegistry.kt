/*
 * One registry's URL, access type and owner, mapped by Gson from snake_case JSON keys.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class McpRegistry(
    @SerializedName("url") val url: String,
    @SerializedName("registry_access") val registryAccess: RegistryAccessType,
    @SerializedName("owner") val owner: McpRegistryOwner
)
