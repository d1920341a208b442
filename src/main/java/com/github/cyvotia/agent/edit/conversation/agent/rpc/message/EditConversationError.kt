/*
 * Gson-mapped error attached to a result item, with a message, flags for incomplete or filtered
 * responses, and an optional code, reason and model details.
 */
package com.github.cyvotia.agent.edit.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName
import com.google.gson.internal.LazilyParsedNumber

data class EditConversationError(
  @SerializedName("message") val message: String,
  @SerializedName("responseIsIncomplete") val responseIsIncomplete: Boolean?,
  @SerializedName("responseIsFiltered") val responseIsFiltered: Boolean?,
  @SerializedName("code") val code: LazilyParsedNumber? = LazilyParsedNumber("0"),
  @SerializedName("reason") val reason: String? = null,
  @SerializedName("modelName") val modelName: String? = null,
  @SerializedName("modelProviderName") val modelProviderName: String? = null,
  @SerializedName("billingMultiplier") val modelBillingMultiplier: String? = null,
) {
  /**
   * Cancellation is detected only from the message text, ignoring surrounding whitespace and case,
   * so " CANCELLED " matches.
   */
  fun isCancelled(): Boolean {
    return "Cancelled".equals(this.message.trim(), true)
  }
}
