/*
 * Carries a precondition's type and status strings, mapped by Gson to same-named JSON keys, as a
 * Precondition.
 */
package com.github.cyvotia.chat.conversation.agent.rpc

import com.google.gson.annotations.SerializedName

data class ChatEnabledPrecondition(
    @SerializedName("type") override val type: String,
    @SerializedName("status") override val status: String
): Precondition
