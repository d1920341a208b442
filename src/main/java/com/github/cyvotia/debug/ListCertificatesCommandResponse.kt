/*
 * Certificate listing reply: Gson fills the string list from the "certificates" key.
 */
package com.github.cyvotia.debug

import com.google.gson.annotations.SerializedName

data class ListCertificatesCommandResponse(
    @SerializedName("certificates") val certificates: List<String>
)
