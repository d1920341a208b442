/*
 * Holds one input description as Gson maps it from JSON, with every field nullable so any key may
 * be absent.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

data class McpRegistryInput(
    @SerializedName("description") val description: String?,
    @SerializedName("isRequired") val isRequired: Boolean?,
    @SerializedName("format") val format: String?,
    @SerializedName("value") val value: String?,
    @SerializedName("isSecret") val isSecret: Boolean?,
    @SerializedName("default") val default: String?,
    @SerializedName("placeholder") val placeholder: String?,
    @SerializedName("choices") val choices: List<String>?,
    @SerializedName("variables") val variables: Map<String, McpRegistryInput>?
)
