/*
 * Pairs a token with a batch of result items and classifies the batch by its first item alone. An
 * empty batch is not begin, end or generating.
 */
package com.github.cyvotia.agent.edit.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

data class CopilotEditsConversationResultProgress(
  @SerializedName("token") val token: String,
  @SerializedName("value") val value: List<CopilotEditsConversationResultItem>
) {
  fun isEmptyProgress(): Boolean {
    return this.value.isEmpty()
  }

  fun isBegin(): Boolean {
    return this.value.isNotEmpty() && this.value[0].isBegin()
  }

  fun isEnd(): Boolean {
    return this.value.isNotEmpty() && this.value[0].isEnd()
  }

  /**
   * The non-empty check is needed because with no items isBegin and isEnd are both false.
   */
  fun isGeneratingCodeEdits(): Boolean {
    return this.value.isNotEmpty() && !isBegin() && !isEnd()
  }
}
