package com.github.cyvotia.agent.edit.message

import com.github.cyvotia.chat.formatting.Markdown

/**
 * Result of applying a diff content update
 */
sealed class DiffContentResult {
  object NoUpdate : DiffContentResult()

  /**
   * lastPartial stays null unless a trailing partial is supplied.
   */
  data class Insert(
    val newPartials: List<Markdown.MarkdownPartial>,
    val lastPartial: Markdown.MarkdownPartial? = null,
  ) : DiffContentResult()
}
