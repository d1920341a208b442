/*
 * Builds the context response for the current-editor skill by asking an EditorService for the
 * active editor and copying its file URI, visible range and selection into a Gson-serializable
 * CurrentEditorResponse. Each EditorPosition becomes a Position field by field.
 */
package com.github.cyvotia.chat.conversation.agent.context.skill.editor.current

import com.github.cyvotia.chat.conversation.agent.context.skill.ConversationSkill

/**
 * The skill for the current editor.
 */
class CurrentEditorSkill(
    private val editorService: EditorService = EditorService(),
) : ConversationSkill {

    override val id: String = ID

    override fun resolveSkill(): CurrentEditorResponse? {
        // The service returns null when there is no current editor or it has no file, so the skill
        // yields no response at all rather than an empty one.
        val editor = editorService.getCurrentEditor() ?: return null
        return editor.toCurrentEditorResponse()
    }

    /**
     * Converts the [Editor] to a [CurrentEditorResponse].
     */
    private fun Editor.toCurrentEditorResponse(): CurrentEditorResponse {
        return CurrentEditorResponse(
            uri = fileUri,
            visibleRange = VisibleRange(
                start = visibleRange.start.toPosition(),
                end = visibleRange.end.toPosition(),
            ),
            selection = Selection(
                start = selection.start.toPosition(),
                end = selection.end.toPosition(),
            ),
        )
    }

    /**
     * Converts the [EditorPosition] to a [Position].
     * @return a [Position]
     * @see EditorPosition
     * @see Position
     */
    private fun EditorPosition.toPosition(): Position {
        return Position(
            line = line,
            character = character,
        )
    }

    companion object {
        const val ID = "current-editor"
    }
}
