/*
 * Converts the RPC Preconditions result into ChatPreconditions. Each token or chat-enabled entry
 * goes through the small converters below, and their status strings are parsed by
 * ChatPreconditionStatus.fromString. If either entry's status is unknown, the overall status
 * becomes UNKNOWN instead of the RPC's global status.
 */
package com.github.cyvotia.chat.precondition

import com.github.cyvotia.chat.conversation.agent.rpc.Preconditions
import com.github.cyvotia.chat.conversation.agent.rpc.TokenPrecondition
import com.github.cyvotia.chat.conversation.agent.rpc.UnknownPrecondition
import com.github.cyvotia.chat.conversation.agent.rpc.ChatEnabledPrecondition as RpcChatEnabledPrecondition

internal fun Preconditions.toChatPreconditions(): ChatPreconditions {
    // Both start as UNKNOWN, so a kind missing from results keeps that placeholder.
    var token = ChatTokenPrecondition.UNKNOWN
    var chatEnabled = ChatEnabledPrecondition.UNKNOWN
    // If a kind appears more than once, the last entry wins, and UnknownPrecondition entries are
    // skipped.
    results.forEach { precondition ->
        when (precondition) {
            is TokenPrecondition -> token = precondition.toChatTokenPrecondition()
            is RpcChatEnabledPrecondition -> chatEnabled = precondition.toChatEnabledPrecondition()
            is UnknownPrecondition -> {
            }
        }
    }
    /*
     * If either token or chatEnabled preconditions have an unknown status, ignore the global
     * preconditions status and set it to unknown.
     */
    val status =
        if (token.status.isUnknown() || chatEnabled.status.isUnknown()) ChatPreconditionStatus.UNKNOWN
        else status.toChatPreconditionStatus()

    return ChatPreconditions(status, token, chatEnabled)
}

internal fun String.toChatPreconditionStatus(): ChatPreconditionStatus = ChatPreconditionStatus.fromString(this)

/**
 * githubAppId is passed through unchanged and may be null.
 */
internal fun TokenPrecondition.toChatTokenPrecondition(): ChatTokenPrecondition =
    ChatTokenPrecondition(status.toChatPreconditionStatus(), githubAppId)

internal fun RpcChatEnabledPrecondition.toChatEnabledPrecondition(): ChatEnabledPrecondition =
    ChatEnabledPrecondition(status.toChatPreconditionStatus())
