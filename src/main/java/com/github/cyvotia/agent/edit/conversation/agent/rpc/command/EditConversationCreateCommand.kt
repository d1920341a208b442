/*
 * Describes the JSON-RPC request that opens an edit conversation. It carries the earlier turns,
 * the working set of files, and optional workspace, user language and model settings. Gson writes
 * each property under the JSON key named in its SerializedName. The JsonRpcCommand overrides
 * supply the method name and a response type of a list of result items.
 */
package com.github.cyvotia.agent.edit.conversation.agent.rpc.command

import com.github.cyvotia.agent.edit.conversation.agent.rpc.FileInWorkingSet
import com.github.cyvotia.agent.edit.conversation.agent.rpc.partialResultToken
import com.github.cyvotia.agent.edit.conversation.agent.rpc.message.CopilotEditsConversationResultItem
import com.github.cyvotia.chat.conversation.agent.rpc.Turn
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * Optional fields default to null and the working set defaults to empty. Kotlin runs
 * partialResultToken() again for every instance built without an explicit token.
 */
data class EditConversationCreateCommand(
	@SerializedName("turns")
	val turns: List<Turn>,
	@SerializedName("partialResultToken")
	val partialResultToken: String = partialResultToken(),
	@SerializedName("workingSet")
	val workingSet: List<FileInWorkingSet> = emptyList(),
	@SerializedName("workspaceFolder")
	val workspaceFolder: String? = null,
	@SerializedName("userLanguage")
	val userLanguage: String? = null,
	@SerializedName("model")
	val model: String? = null,
	@SerializedName("modelProviderName")
	val modelProviderName: String? = null
) : JsonRpcCommand<List<CopilotEditsConversationResultItem>> {
	companion object {
		const val COMMAND_NAME = "editConversation/create"
	}

	override fun getCommandName(): String = COMMAND_NAME

	override fun getResponseType(): Class<List<CopilotEditsConversationResultItem>> {
			// rawType drops the type argument, so the returned Class is plain List and the cast is
			// unchecked; the Class itself does not carry the element type.
			val type = object : TypeToken<List<CopilotEditsConversationResultItem>>() {}.rawType
			return type as Class<List<CopilotEditsConversationResultItem>>
		}
}
