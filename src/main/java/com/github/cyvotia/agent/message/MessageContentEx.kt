/*
 * Merges streamed updates into MessageContent variants: steps and tool calls are merged by id,
 * reply and markdown text are appended, and references are combined and deduplicated. Each
 * tryMerge builds its result from a snapshot of the field without holding a lock. Under
 * synchronized(this), it stores the result only if the field still holds that same snapshot;
 * otherwise it recomputes from the newer value. Unchanged inputs give back the old instance, so
 * merges can detect "no change" with ===.
 */
package com.github.cyvotia.agent.message

import com.github.cyvotia.chat.conversation.agent.rpc.ChatAnnotation
import com.github.cyvotia.chat.conversation.agent.rpc.message.AgentRound
import com.github.cyvotia.chat.conversation.agent.rpc.message.AgentToolCall
import com.github.cyvotia.chat.conversation.agent.rpc.message.Step
import com.github.cyvotia.chat.message.references.ChatReference
import com.github.cyvotia.chat.message.references.DirectoryChatReference
import com.github.cyvotia.chat.message.references.FileChatReference
import com.github.cyvotia.chat.message.references.WebSearchChatReference

/**
 * Null acts as empty: ("ab", null) gives "ab", (null, null) gives null, and ("ab", "c") gives
 * "abc".
 */
private fun mergeString(old: String?, s: String?): String? {
    return if (old == null) s
    else if (s == null) old
    else old + s
}

// Items in the new list replace old items with the same key; the old list is returned unchanged if nothing differs.
private fun <T, K> mergeListByKey1(old: List<T>, list: List<T>, keySelector: (T) -> K): List<T> {
    val oldMap = old.associateBy(keySelector)
    val newMap = list.associateBy(keySelector)
    val allKeys = oldMap.keys + newMap.keys

    // A key counts as changed only when the new list has an item for it that is not equal to the
    // old one. For example, old [a1] and new [a1] give no change, so the identical old list is
    // returned.
    val hasChange = allKeys.any { key ->
        val oldItem = oldMap[key]
        val newItem = newMap[key]
        val toAdd = newItem ?: oldItem
        toAdd === newItem && toAdd != oldItem
    }

    if (!hasChange) return old

    // Result order is old keys in old order, then keys found only in the new list. Items in one
    // list that share a key collapse to the last one, because of associateBy.
    return allKeys.map { key -> (newMap[key] ?: oldMap[key])!! }
}

private fun <T, K> mergeListByKey(old: List<T>?, list: List<T>?, keySelector: (T) -> K): List<T>? {
    return if (old == null) list
    else if (list == null) old
    else mergeListByKey1(old, list, keySelector)
}

// Merges are computed on a snapshot and retried if the content changed in the meantime.
fun MessageContent.Steps.tryMerge(other: List<Step>): Boolean {
    val snapshot = steps
    // Both lists are non-null here, so the merge returns a list.
    val newSteps = mergeListByKey(snapshot, other) { it.id }!!
    synchronized(this) {
        if (snapshot === steps) {
            steps = newSteps
            return true
        } else {
            // The object's monitor is reentrant, so this retry with a fresh snapshot can run while
            // the lock is still held.
            return tryMerge(other)
        }
    }
}

private fun mergeAgentRound(old: AgentRound, round: AgentRound): AgentRound {
    val newReply = mergeString(old.reply, round.reply)
    val newToolCalls = mergeListByKey(old.toolCalls, round.toolCalls, AgentToolCall::id)
    // An empty or null incoming reply leaves newReply equal to old.reply, so with unchanged tool
    // calls the old round object is kept.
    return if (newReply == old.reply && newToolCalls === old.toolCalls) old
    else AgentRound(roundId = old.roundId, reply = newReply, toolCalls = newToolCalls)
}

fun MessageContent.AgentRound.tryMerge(other: AgentRound): Boolean {
    val snapshot = agentRound
    // A round with a different roundId is not merged, and content is left untouched.
    if (this.agentRound.roundId != other.roundId) return false

    val newAgentRound = mergeAgentRound(snapshot, other)

    synchronized(this) {
        if (snapshot === agentRound) {
            agentRound = newAgentRound
            return true
        } else {
            return tryMerge(other)
        }
    }
}

fun MessageContent.Markdown.tryMerge(text: String, annotations: List<ChatAnnotation> = emptyList()): Boolean {
    val snapshot = data
    // This is where the appended text starts. For "Hello" plus " world", the new annotations span
    // 5 to 11.
    val prevOffset = snapshot.text.length
    val newText = mergeString(snapshot.text, text) ?: ""
    val newAnnotations =
        if (annotations.isEmpty()) snapshot.annotations
        else snapshot.annotations + annotations.map { it.copy(startOffset = prevOffset, stopOffset = prevOffset + text.length) }
    val newData =
        if (newText == snapshot.text && newAnnotations === snapshot.annotations) snapshot
        else MarkdownData(text = newText, annotations = newAnnotations)

    synchronized(this) {
        if (snapshot === data) {
            data = newData
            return true
        } else {
            return tryMerge(text, annotations)
        }
    }
}

fun MessageContent.References.tryMerge(other: List<ChatReference>): Boolean {
    // Empty input succeeds at once without taking the lock.
    if (other.isEmpty()) return true

    val snapshot = this.references
    // Only file, directory and web-search references go into the new list, so references of any
    // other type are dropped.
    val fileReferences = references.filterIsInstance<FileChatReference>() + other.filterIsInstance<FileChatReference>()
    val directoryReferences =
        references.filterIsInstance<DirectoryChatReference>() + other.filterIsInstance<DirectoryChatReference>()
    val webSearchReferences =
        references.filterIsInstance<WebSearchChatReference>() + other.filterIsInstance<WebSearchChatReference>()

    // Per URI, keep only the whole-file references if any exist, otherwise all ranged ones.
    val filteredFileReferences = fileReferences
        .groupBy { it.uri }
        .mapValues { (_, referencesWithUri) ->
            referencesWithUri.filter { it.range == null }.ifEmpty { referencesWithUri }
        }.values
        .flatten()

    synchronized(this) {
        if (snapshot !== references) return tryMerge(other)
        // distinct keeps the first of any equal references, in the order files, then directories,
        // then web searches.
        references = (filteredFileReferences + directoryReferences + webSearchReferences)
            .distinct()
        return true
    }
}
