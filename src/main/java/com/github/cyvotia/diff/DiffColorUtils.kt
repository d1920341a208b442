package com.github.cyvotia.diff

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.markup.TextAttributes

import java.awt.Color

/**
 * Text attribute keys for the inline diff, registered in the editor's colour scheme with the
 * background colours of DiffConstants.
 */
object DiffColorUtils {
    /**
     * The key that marks the line the streamed diff is currently writing.
     */
    fun createCurrentLineAttributes(editor: Editor): TextAttributesKey =
        createBackgroundKey(editor, DiffConstants.TextAttributeKeys.DIFF_CURRENT_LINE, DiffConstants.Colors.CURRENT_LINE)

    /**
     * The key that marks lines the diff added, in green.
     */
    fun createNewLineAttributes(editor: Editor): TextAttributesKey =
        createBackgroundKey(editor, DiffConstants.TextAttributeKeys.DIFF_NEW_LINE, DiffConstants.Colors.NEW_LINE)

    private fun createBackgroundKey(editor: Editor, name: String, background: Color): TextAttributesKey {
        val key = TextAttributesKey.createTextAttributesKey(name)
        val attributes = TextAttributes().apply { backgroundColor = background }
        // Set on the editor's own scheme, so the key resolves to this background in that editor.
        editor.colorsScheme.setAttributes(key, attributes)
        return key
    }
}
