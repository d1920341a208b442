/*
 * Describes the JSON-RPC request that sends one user message into an existing edit conversation,
 * chosen by editConversationId. It takes the same working set, workspace and model options as the
 * create command, but has no turns or userLanguage. It expects the same list of result items in
 * reply.
 */
package com.github.cyvotia.agent.edit.conversation.agent.rpc.command

import com.github.cyvotia.agent.edit.conversation.agent.rpc.FileInWorkingSet
import com.github.cyvotia.agent.edit.conversation.agent.rpc.partialResultToken
import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.CopilotEditsConversationResultItem
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * Kotlin evaluates default arguments on each call, so every instance built without a token gets a
 * fresh partialResultToken() value.
 */
data class EditConversationTurnCommand(
	@SerializedName("message")
	val message: String,
	@SerializedName("editConversationId")
	val editConversationId: String,
	@SerializedName("partialResultToken")
	val partialResultToken: String = partialResultToken(),
	@SerializedName("workingSet")
	val workingSet: List<FileInWorkingSet> = emptyList(),
	@SerializedName("workspaceFolder")
	val workspaceFolder: String? = null,
	@SerializedName("model")
	val model: String? = null,
	@SerializedName("modelProviderName")
	val modelProviderName: String? = null
) : JsonRpcCommand<List<CopilotEditsConversationResultItem>> {
	companion object {
		const val COMMAND_NAME = "editConversation/turn"
	}

	override fun getCommandName(): String = COMMAND_NAME

	override fun getResponseType(): Class<List<CopilotEditsConversationResultItem>> {
			// Only the erased List class survives rawType, so the cast is unchecked and callers
			// get no element type from it.
			val type = object : TypeToken<List<CopilotEditsConversationResultItem>>() {}.rawType
			return type as Class<List<CopilotEditsConversationResultItem>>
		}
}
