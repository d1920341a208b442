/*
 * Intermediate $/progress value with kind report, carrying one decoded chunk of response text.
 */
package com.github.cyvotia.fetch

import com.google.gson.annotations.SerializedName

data class FetchProgressReport(
    @SerializedName("chunk")
    val chunk: String,
) : FetchProgressValue {
    @SerializedName("kind")
    override val kind: String = "report"
}
