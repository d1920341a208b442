package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Server configuration inside a registry entry, read by Gson from the annotated JSON keys. Gson
 * does not enforce Kotlin nullability, so name, description and version can still be null when
 * their keys are absent.
 */
data class McpRegistryServerDetail(
    /** Unique identifier for the server */
    @SerializedName("name")
    val name: String,
    /** Server description */
    @SerializedName("description")
    val description: String,
    /** Server title */
    @SerializedName("title")
    val title: String?,
    /** Repository information format */
    @SerializedName("repository")
    val repository: McpRegistryRepository?,
    /** Server version */
    @SerializedName("version")
    val version: String,
    /** Website URL of the server. */
    @SerializedName("websiteUrl")
    val websiteUrl: String?,
    /** Reference to the JSON Schema for this server configuration */
    @SerializedName("\$schema")
    val schema: String?,
    /** List of package configurations. */
    @SerializedName("packages")
    val packages: List<McpRegistryPackage>?,
    /** List of remote configurations. */
    @SerializedName("remotes")
    val remotes: List<McpRegistryRemote>?,
    /** List of icons. */
    @SerializedName("icons")
    val icons: List<McpRegistryIcon>?,
)
