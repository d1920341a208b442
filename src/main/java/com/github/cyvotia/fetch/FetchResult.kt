/*
 * Holds the status and headers sent back before the body arrives.
 */
package com.github.cyvotia.fetch

import com.google.gson.annotations.SerializedName

data class FetchResult(@SerializedName("status") val status: Int, @SerializedName("headers") val headers: Map<String, String> = emptyMap())
