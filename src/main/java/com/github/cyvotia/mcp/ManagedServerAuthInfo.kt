package com.github.cyvotia.mcp

import com.google.gson.annotations.SerializedName

/**
 * Managed Server Authentication Information for Auth Manager
 */
data class ManagedServerAuthInfo(
    @SerializedName("providerId")
    val providerId: String,
    @SerializedName("accountName")
    val accountName: String,
    @SerializedName("isDynamic")
    val isDynamic: Boolean
)
