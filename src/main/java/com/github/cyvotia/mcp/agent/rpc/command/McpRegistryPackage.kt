/*
 * One installable package listed for a registry server; identifier is the only field declared
 * non-null, and every other field may be absent.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class McpRegistryPackage(
    @SerializedName("registryType")
    val registryType: String?,
    @SerializedName("registryBaseUrl")
    val registryBaseUrl: String?,
    @SerializedName("identifier")
    val identifier: String,
    @SerializedName("version")
    val version: String?,
    @SerializedName("fileSha256")
    val fileSha256: String?,
    @SerializedName("runtimeHint")
    val runtimeHint: String?,
    @SerializedName("transport")
    val transport: Map<String, Any?>?,
    @SerializedName("runtimeArguments")
    val runtimeArguments: List<McpRegistryArgument>?,
    @SerializedName("packageArguments")
    val packageArguments: List<McpRegistryArgument>?,
    @SerializedName("environmentVariables")
    val environmentVariables: List<McpRegistryKeyValueInput>?
)
