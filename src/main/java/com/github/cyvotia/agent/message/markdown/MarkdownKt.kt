@file:JvmName("MarkdownKt")

package com.github.cyvotia.agent.message.markdown

/**
 * Lets an indexer be read as indexer.next() rather than a bare call.
 */
internal fun (() -> Int).next(): Int = this()

// Returns a counter that yields 0, 1, 2, ... on each call.
internal fun newIndexer(): () -> Int = object : () -> Int {
    var index = 0
    override fun invoke() = index++
}
