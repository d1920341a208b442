/*
 * Final $/progress value with kind end; error stays null on normal completion and carries the
 * failure text otherwise.
 */
package com.github.cyvotia.fetch

import com.google.gson.annotations.SerializedName

data class FetchProgressEnd(
    @SerializedName("error")
    val error: String? = null,
) : FetchProgressValue {
    @SerializedName("kind")
    override val kind: String = "end"
}
