package com.github.cyvotia.chat.conversation.agent.context.skill.editor.current

import com.github.cyvotia.platform.utils.LogicalPositionRange
import com.github.cyvotia.platform.utils.currentEditor
import com.github.cyvotia.platform.utils.file
import com.github.cyvotia.platform.utils.project
import com.github.cyvotia.platform.utils.selectionLogicalPositionRange
import com.github.cyvotia.platform.utils.uri
import com.github.cyvotia.platform.utils.visibleLogicalPositionRange
import com.intellij.openapi.editor.LogicalPosition

/**
 * The service for gathering editor information.
 */
interface EditorService {
    /**
     * Returns current active editor.
     *
     * @return the current editor
     * @see Editor
     */
    fun getCurrentEditor(): Editor?
}

/**
 * The service for gathering editor information.
 */
fun EditorService(): EditorService = object : EditorService {
    /**
     * Returns current active editor.
     *
     * @return the current editor
     * @see Editor
     */
    override fun getCurrentEditor(): Editor? {
        // Null when the project has no current editor; the skill then resolves to null.
        val editor = project.currentEditor ?: return null
        // An editor without a backing file is treated like no editor, since no URI could be
        // reported.
        val file = editor.file ?: return null
        return Editor(
            fileUri = file.uri,
            visibleRange = editor.visibleLogicalPositionRange.toEditorRange(),
            selection = editor.selectionLogicalPositionRange.toEditorRange(),
        )
    }

    /**
     * Converts the [LogicalPositionRange] to the [EditorRange].
     *
     * @receiver the [LogicalPositionRange]
     * @return the [EditorRange]
     * @see EditorRange
     */
    private fun LogicalPositionRange?.toEditorRange(): EditorRange {
        // A missing range becomes 0:0 to 0:0, so it reads the same as an empty range at the start
        // of the file.
        if (this == null) return EditorRange()
        // The logical line and column are copied as they are, with column becoming character.
        return EditorRange(
            start = this.start.toEditorPosition(),
            end = this.end.toEditorPosition(),
        )
    }

    /**
     * Converts the [LogicalPosition] to the [EditorPosition].
     *
     * @receiver the [LogicalPosition]
     * @return the [EditorPosition]
     * @see EditorPosition
     */
    private fun LogicalPosition.toEditorPosition() = EditorPosition(
        line = line,
        character = column,
    )
}
