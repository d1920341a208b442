package com.github.cyvotia.agent.edit.message

/**
 * Represents a piece of content within an edit message, which can either be plain text or a reference to a file.
 */
sealed interface EditMessageContent {
  /**
   * Represents plain text content with markdown formatting.
   */
  data class Markdown(val text: String) : EditMessageContent

  /**
   * Represents a reference to a file, which can be used to display file references in the edit message.
   */
  data class FileReference(
    val basename: String,
    val uri: String,
  ) : EditMessageContent
}
