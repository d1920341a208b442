package com.github.cyvotia.chat.conversation.agent.context.skill.editor.current

/**
 * The data class for the editor range.
 * @see EditorPosition
 * @see EditorService
 *
 * @property[start] the start position of the range.
 * @property[end] the end position of the range.
 */
data class EditorRange(
    val start: EditorPosition = EditorPosition(),
    val end: EditorPosition = EditorPosition(),
)
