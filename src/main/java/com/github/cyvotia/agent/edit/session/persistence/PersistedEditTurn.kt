/*
 * Converts between stored edit turns and in-memory edit messages. On load, each turn becomes its
 * request message followed by its response message when present, using the user and copilot
 * identities. Markdown request text across turns becomes input history. On save, adjacent
 * query/response messages are paired into turns keyed by the query's turn id.
 */
package com.github.cyvotia.agent.edit.session.persistence

import kotlinx.datetime.Instant
import com.github.cyvotia.agent.edit.message.EditMessage
import com.github.cyvotia.chat.message.ChatMessageType
import com.github.cyvotia.chat.session.InputHistory
import com.github.cyvotia.chat.user.GitHubUser
import com.github.cyvotia.chat.user.Users

@Suppress("unused")
data class PersistedEditTurn(
    val id: String? = null,
    val sessionId: String,
    val createdAt: Instant,
    val deletedAt: Instant? = null,
    val request: PersistedEditMessage,
    val response: PersistedEditMessage? = null,
    val rating: Int
)

/**
 * A turn with no response gives only the request message, since listOfNotNull drops nulls.
 */
fun PersistedEditTurn.toEditMessages(user: GitHubUser, copilotUser: GitHubUser): List<EditMessage> =
    listOfNotNull(
        request.toEditMessage(this, user),
        response?.toEditMessage(this, copilotUser)
    )

/**
 * Only Markdown parts of requests feed history, in turn order; other content kinds and all
 * responses are skipped.
 */
fun List<PersistedEditTurn>.toHistory(): InputHistory = flatMap { turn ->
    turn.request.content.filterIsInstance<PersistedEditMessageContent.Markdown>().map { it.text }
}.let(::InputHistory)

fun List<PersistedEditTurn>.toEditMessages(user: GitHubUser, copilotUser: GitHubUser = Users.copilotUser) =
    flatMap { it.toEditMessages(user, copilotUser) }

/**
 * For [WELCOME, Q1, R1, Q2], windows are (Q1,R1) and (R1,Q2), so only Q1/R1 becomes a turn. A
 * trailing query or two consecutive queries are dropped, and each saved turn starts with rating 0
 * and no deletion time.
 */
fun List<EditMessage>.toPersistedEditTurns(sessionId: String): List<PersistedEditTurn> = asSequence()
    .filterNot { it.type == ChatMessageType.WELCOME }
    // Pair each message with its successor so a query can be matched with the response that follows it
    .windowed(size = 2, step = 1, partialWindows = false)
    .filter { (request, response) -> request.type == ChatMessageType.QUERY && response.type == ChatMessageType.RESPONSE }
    .filter { (request, _) -> request.turnId?.isNotBlank() ?: false }
    .map { (request, response) ->
        PersistedEditTurn(
            id = request.turnId!!,
            sessionId = sessionId,
            createdAt = request.createdAt,
            request = request.toPersistedEditMessage(),
            response = response.toPersistedEditMessage(),
            rating = 0,
        )
    }.toList()
