package com.github.cyvotia.chat.conversation.agent.context.skill.editor.current

/**
 * The data class to hold the current editor information.
 * @see EditorService
 *
 * @property[fileUri] the file URI of the current editor.
 * @property[visibleRange] the visible range of the current editor.
 * @property[selection] the selection range of the current editor.
 */
data class Editor(
    val fileUri: String,
    val visibleRange: EditorRange = EditorRange(),
    val selection: EditorRange = EditorRange(),
)
