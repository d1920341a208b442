/*
 * Gson-mapped record for one item of an edit-conversation progress payload; conversation id, turn
 * id and status are required, while the other fields may be null. The status checks trim the raw
 * status string and compare it, ignoring case, with the FileGenerationStatus values. Any status
 * that is neither begin nor end counts as generating code edits.
 */
package com.github.cyvotia.agent.edit.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

data class CopilotEditsConversationResultItem(
  @SerializedName("editConversationId") val editConversationId: String,
  @SerializedName("editTurnId") val editTurnId: String,
  @SerializedName("fileGenerationStatus") val fileGenerationStatus: String,
  @SerializedName("uri") val uri: String? = null,
  @SerializedName("basename") val basename: String? = null,
  @SerializedName("editDescription") val editDescription: String? = null,
  @SerializedName("partialText") val partialText: String? = null,
  @SerializedName("languageId") val languageId: String? = null,
  @SerializedName("markdownCodeFence") val markdownCodeFence: String? = null,
  @SerializedName("rawResponse") val rawResponse: String? = null,
  @SerializedName("modelName") val modelName: String? ,
  @SerializedName("modelProviderName") val modelProviderName: String? ,
  @SerializedName("billingMultiplier") val modelBillingMultiplier: String?,
  @SerializedName("error") val error: EditConversationError? = null
) {
  fun isBegin(): Boolean {
    return this.fileGenerationStatus.trim()
      .equals(FileGenerationStatus.EditConversationBegin.value, true)
  }

  fun isEnd(): Boolean {
    return this.fileGenerationStatus.trim()
      .equals(FileGenerationStatus.EditConversationEnd.value, true)
  }

  /**
   * True for every other status, including unrecognised strings and "no-code-blocks-found"; for
   * example "updated-code-generated" returns true.
   */
  fun isGeneratingCodeEdits(): Boolean {
    return !isBegin() && !isEnd()
  }
}
