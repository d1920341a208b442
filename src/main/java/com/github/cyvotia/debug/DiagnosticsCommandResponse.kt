/*
 * Diagnostics reply: Gson fills the single text report from the "report" key.
 */
package com.github.cyvotia.debug

import com.google.gson.annotations.SerializedName

data class DiagnosticsCommandResponse(
    @SerializedName("report") val report: String,
)
