package com.github.cyvotia.chat.conversation.agent.context.skill.editor.current

/**
 * The data class for the editor position.
 * @see EditorRange
 * @see EditorService
 *
 * @property[line] the line number of the position.
 * @property[character] the character number of the position.
 */
data class EditorPosition(
    val line: Int = 0,
    val character: Int = 0,
)
