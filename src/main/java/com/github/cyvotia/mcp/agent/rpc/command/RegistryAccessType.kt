package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Types of registry access for MCP servers
 */
enum class RegistryAccessType {
    /** Only allow access to servers from the configured registry */
    @SerializedName("registry_only")
    REGISTRY_ONLY,
    
    /** Allow access to all MCP servers */
    @SerializedName("allow_all")
    ALLOW_ALL
}
