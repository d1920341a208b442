/*
 * Describes the JSON-RPC request that ends the edit conversation named by its id and expects a
 * string result.
 */
package com.github.cyvotia.agent.edit.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

data class EditConversationDestroyCommand(
	@SerializedName("editConversationId")
	val editConversationId: String,
) : JsonRpcCommand<String> {
	companion object {
		/**
		 * This is the method name sent over JSON-RPC, and it shares the editConversation prefix
		 * with the create and turn commands.
		 */
		const val COMMAND_NAME = "editConversation/destroy"
	}

	override fun getCommandName(): String = COMMAND_NAME

	override fun getResponseType(): Class<String> = String::class.java
}
