/*
 * Maps the RPC reference types into chat reference models. toChatReferences walks the list in
 * order and dispatches on each element's type to a per-kind mapper. File ranges are copied
 * position by position. Web search results fan out into one reference per result, and tool
 * references keep only their uri.
 */
@file:JvmName("ChatReferenceUtilsKt")

package com.github.cyvotia.chat.message.references

import com.github.cyvotia.chat.conversation.agent.rpc.DirectoryReference
import com.github.cyvotia.chat.conversation.agent.rpc.FileReference
import com.github.cyvotia.chat.conversation.agent.rpc.Position
import com.github.cyvotia.chat.conversation.agent.rpc.Range
import com.github.cyvotia.chat.conversation.agent.rpc.Reference
import com.github.cyvotia.chat.conversation.agent.rpc.ToolReference
import com.github.cyvotia.chat.conversation.agent.rpc.UnknownReference
import com.github.cyvotia.chat.conversation.agent.rpc.WebSearchReference
import com.github.cyvotia.chat.conversation.agent.rpc.WebSearchResult

/**
 * Input order is kept. A web search reference adds one entry per result, possibly none, and
 * UnknownReference entries are dropped, so the output can be shorter or longer than the input.
 */
fun List<Reference>.toChatReferences(): List<ChatReference> {
    val references = mutableListOf<ChatReference>()
    forEach { rpcReference ->
        when (rpcReference) {
            is FileReference -> references.add(rpcReference.toFileChatReference())
            is DirectoryReference -> references.add(rpcReference.toDirectoryChatReference())
            is WebSearchReference -> references.addAll(rpcReference.toWebSearchChatReferences())
            is ToolReference -> references.add(rpcReference.toToolChatReferences())
            is UnknownReference -> {}
        }
    }
    return references
}

/**
 * A missing range stays null rather than becoming an empty range.
 */
fun FileReference.toFileChatReference(): FileChatReference = FileChatReference(
    uri = uri,
    range = range?.toFileChatReferenceRange(),
)

fun Range.toFileChatReferenceRange(): FileChatReferenceRange = FileChatReferenceRange(
    start = this.start.toFileChatReferencePosition(),
    end = this.end.toFileChatReferencePosition(),
)

fun Position.toFileChatReferencePosition(): FileChatReferencePosition = FileChatReferencePosition(
    line = this.line,
    character = this.character,
)

fun DirectoryReference.toDirectoryChatReference(): DirectoryChatReference = DirectoryChatReference(
    uri = this.uri,
)

/**
 * Null results give an empty list, so such a web search reference adds nothing to the chat
 * references.
 */
fun WebSearchReference.toWebSearchChatReferences(): List<WebSearchChatReference> =
    this.data.results?.map { it.toWebSearchChatReference() } ?: listOf()

fun WebSearchResult.toWebSearchChatReference(): WebSearchChatReference = WebSearchChatReference(
    url = this.url,
)

/**
 * Only the uri is carried over; name, server and description are not set here.
 */
fun ToolReference.toToolChatReferences(): McpToolChatReference = McpToolChatReference(
    uri = this.uri,
)
