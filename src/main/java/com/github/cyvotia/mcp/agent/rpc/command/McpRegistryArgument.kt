/*
 * Holds one argument description as Gson reads it from camelCase JSON keys. Besides its type, it
 * may carry defaults, choices, a secret flag and nested named inputs.
 */
package com.github.cyvotia.mcp.agent.rpc.command

import com.google.gson.annotations.SerializedName

/**
 * Only type is declared non-null. Every other property is nullable, so code reading them must
 * treat an absent key as null.
 */
data class McpRegistryArgument(
    @SerializedName("type")
    val type: String,

    @SerializedName("description")
    val description: String?,

    @SerializedName("isRequired")
    val isRequired: Boolean?,

    @SerializedName("format")
    val format: String?,

    @SerializedName("value")
    val value: String?,

    @SerializedName("isSecret")
    val isSecret: Boolean?,

    @SerializedName("default")
    val default: String?,

    @SerializedName("placeholder")
    val placeholder: String?,

    @SerializedName("choices")
    val choices: List<String>?, // array of strings representing possible choices

    @SerializedName("variables")
    val variables: Map<String, McpRegistryInput>?, // object mapping variable names to McpRegistryInput

    @SerializedName("isRepeated")
    val isRepeated: Boolean?,

    @SerializedName("valueHint")
    val valueHint: String?,

    @SerializedName("name")
    val name: String?
)
