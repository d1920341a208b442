/*
 * Result of diffing message content: replace one markdown partial, insert new partials with an
 * optional last partial, or change nothing.
 */
package com.github.cyvotia.chat.message

import com.github.cyvotia.chat.formatting.Markdown

sealed class DiffContentResult {
    data class Update(val markdownPartial: Markdown.MarkdownPartial) : DiffContentResult()
    data class Insert(val newPartials: List<Markdown.MarkdownPartial>, val lastPartial: Markdown.MarkdownPartial? = null) : DiffContentResult()
    object NoUpdate : DiffContentResult()
}
