/*
 * Lists the fileGenerationStatus strings of an edit conversation. Each constant's value is the
 * same text as its Gson serialized name, so one string serves both JSON mapping and the status
 * checks in CopilotEditsConversationResultItem.
 */
package com.github.cyvotia.agent.edit.conversation.agent.rpc.message

import com.google.gson.annotations.SerializedName

/**
 * The status checks read value only from the begin and end constants.
 */
enum class FileGenerationStatus(val value: String) {
  @SerializedName("edit-conversation-begin")
  EditConversationBegin("edit-conversation-begin"),

  @SerializedName("edit-conversation-end")
  EditConversationEnd("edit-conversation-end"),

  @SerializedName("no-code-blocks-found")
  NoCodeBlocksFound("no-code-blocks-found"),

  @SerializedName("overall-description-generated")
  OverallDescriptionGenerated("overall-description-generated"),

  @SerializedName("edit-plan-generated")
  EditPlanGenerated("edit-plan-generated"),

  @SerializedName("updated-code-generating")
  UpdatedCodeGenerating("updated-code-generating"),

  @SerializedName("updated-code-generated")
  UpdatedCodeGenerated("updated-code-generated"),

  @SerializedName("unknown")
  Unknown("unknown")
}
