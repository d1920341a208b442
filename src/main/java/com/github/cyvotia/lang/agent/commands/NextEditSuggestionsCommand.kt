package com.github.cyvotia.lang.agent.commands

import com.github.cyvotia.lang.agent.lsp.Position
import com.github.cyvotia.lang.agent.rpc.JsonRpcCommand
import com.google.gson.annotations.SerializedName

/**
 * Asks for next edit suggestions at the cursor: edits anywhere near the cursor that follow from
 * the user's recent changes. Answered with [NextEditSuggestionsResult].
 */
data class NextEditSuggestionsCommand(
    @SerializedName("textDocument")
    val textDocument: InlineCompletionDocument,
    @SerializedName("position")
    val position: Position,
) : JsonRpcCommand<NextEditSuggestionsResult> {

    override fun getCommandName(): String = "textDocument/copilotInlineEdit"

    override fun getResponseType(): Class<NextEditSuggestionsResult> = NextEditSuggestionsResult::class.java
}
