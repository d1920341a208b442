/*
 * Carries one HTTP request received over JSON-RPC. Gson maps each JSON key to a field, and
 * workDoneToken names the request so it can be cancelled later.
 */
package com.github.cyvotia.fetch

import com.google.gson.annotations.SerializedName

data class FetchRequest(
    @SerializedName("url") val url: String,
    @SerializedName("headers") val headers: Map<String, String>? = null,
    @SerializedName("body") val body: String? = null,
    @SerializedName("timeout") val timeout: Int? = null,
    @SerializedName("method") val method: String? = null,
    @SerializedName("workDoneToken") val workDoneToken: String,
)
