@file:JvmName("EditMessageKt")

package com.github.cyvotia.agent.edit.message

/**
 * Checks if the edit message has not been deleted
 */
val EditMessage.isNotDeleted: Boolean
  get() = this.deletedAt == null

/**
 * Converts a list of edit message content to a formatted string
 */
fun List<EditMessageContent>.toStringContent(): String = joinToString("\n") { content ->
  when (content) {
    is EditMessageContent.Markdown -> content.text
    is EditMessageContent.FileReference -> "### ${content.uri}"
  }
}
