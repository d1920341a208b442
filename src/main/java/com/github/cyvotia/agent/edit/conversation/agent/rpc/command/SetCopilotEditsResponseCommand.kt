/*
 * Describes a JSON-RPC request in the testing namespace that switches mocked edit responses
 * through enableMock, which defaults to false, and expects a string result.
 */
package com.github.cyvotia.agent.edit.conversation.agent.rpc.command

import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Command to set Copilot edits response.
 */
data class SetCopilotEditsResponseCommand(
	@SerializedName("enableMock")
	val enableMock: Boolean = false,
) : JsonRpcCommand<String> {
	override fun getCommandName(): String = "testing/setCopilotEditsResponse"

	override fun getResponseType(): Class<String> = String::class.java
}
