/*
 * Converts between persisted turns and the in-memory agent message list, and rebuilds an input
 * history from stored requests. Loading drops soft-deleted turns and then expands each remaining
 * turn into its request and optional response. Saving removes welcome messages and turns each
 * adjacent query-then-response pair into one turn keyed by the query's turn id. The history
 * builder restores each request's text along with its file and MCP tool references as virtual
 * files.
 */
package com.github.cyvotia.agent.session.persistence

import com.github.cyvotia.agent.message.CopilotAgentMessage
import com.github.cyvotia.agent.message.CopilotAgentMessageType
import com.github.cyvotia.agent.message.MessageContent
import com.github.cyvotia.agent.session.Input
import com.github.cyvotia.agent.session.InputHistory
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.McpToolChatReference
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.user.Users
import com.github.cyvotia.context.references.components.ToolReferenceComponent
import com.github.cyvotia.util.JsonUtils
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.testFramework.LightVirtualFile

/**
 * The request is attributed to the given user and the response to the copilot user, so each turn
 * yields one or two messages.
 */
fun PersistedAgentTurn.toAgentMessages(user: GitHubUser, copilotUser: GitHubUser): List<CopilotAgentMessage> {
    return listOfNotNull(
        request.toAgentMessage(turn = this, user = user),
        this.response?.let { it.toAgentMessage(turn = this, user = copilotUser) })
}

/**
 * Each turn produces exactly one Input in the same order, even when it has no references.
 */
fun List<PersistedAgentTurn>.toHistory(): InputHistory<List<VirtualFile>> =
    this.map { persisted ->
        // use request content filtered by component types we want to restore
        val input = persisted.request.stringContent
        // Only UserMessageContext contents contribute references, and other content types are
        // ignored here.
        val contexts = persisted.request.contents.filterIsInstance<MessageContent.UserMessageContext>()
        val files = contexts.flatMap { ctx ->
            ctx.references
                .filter { it is FileChatReference || it is McpToolChatReference }
                .mapNotNull { ref ->
                    when (ref) {
                        is McpToolChatReference -> {
                            // create a read-only virtual file describing the MCP tool
                            val json = mapOf(
                                "server" to ref.server,
                                "tool" to ref.name,
                                "description" to ref.description,
                            ).let { JsonUtils.toJson(it) + "\n" }
                            // The file text is a JSON object holding the tool's server, name and
                            // description followed by a newline, and the same three values are
                            // also attached as user data under the ToolReferenceComponent keys.
                            val vf = LightVirtualFile(ref.name + ".tool-type", json)
                            vf.isWritable = false
                            vf.putUserData(ToolReferenceComponent.MCP_TOOL_SERVER_KEY, ref.server)
                            vf.putUserData(ToolReferenceComponent.MCP_TOOL_NAME_KEY, ref.name)
                            vf.putUserData(ToolReferenceComponent.MCP_TOOL_DESCRIPTION_KEY, ref.description)
                            vf
                        }
                        is FileChatReference -> VirtualFileManager.getInstance().findFileByUrl(ref.uri)
                        else -> null
                    }
                }
        }
        // A FileChatReference whose URL resolves to no file is left out of the list.
        Input(input, files)
    }.let(::InputHistory)

fun List<PersistedAgentTurn>.toAgentMessages(
    user: GitHubUser,
    copilotUser: GitHubUser = Users.copilotUser
): List<CopilotAgentMessage> {
    // A turn with deletedAt set is skipped whole, so its response is hidden along with its
    // request.
    return this
        .filter { it.deletedAt == null }
        .flatMap { it.toAgentMessages(user, copilotUser) }
}

fun List<CopilotAgentMessage>.toPersistedAgentTurns(sessionId: String): List<PersistedAgentTurn> {
    return this.asSequence()
        // remove welcome message type
        .filter { it.type != CopilotAgentMessageType.WELCOME }
        // pair each message with the next one
        .windowed(size = 2, step = 1, partialWindows = false)
        .filter {
            // Windows overlap, so for query A, response B, query C, response D the windows [A,B],
            // [B,C] and [C,D] are checked and only [A,B] and [C,D] pass, while a query that is not
            // directly followed by a response is dropped.
            it[0].type == CopilotAgentMessageType.QUERY && it[1].type == CopilotAgentMessageType.RESPONSE
        }
        .filter { !it[0].turnId.isNullOrBlank() }
        .fold(mutableListOf<PersistedAgentTurn>()) { acc, it ->
            val request = it[0]
            // Pairs whose query has a null or blank turn id were already filtered out, which is
            // what lets the turn id be forced non-null below.
            val response = it[1]
            acc.add(
                PersistedAgentTurnData(
                    id = request.turnId!!,
                    sessionId = sessionId,
                    createdAt = request.createdAt,
                    deletedAt = null,
                    request = request.toPersistedAgentMessage(),
                    response = response.toPersistedAgentMessage(),
                    rating = 0,
                )
            )
            acc
        }
}
