/*
 * Pairs a gutter icon's line with the highlighter that draws it.
 */
package com.github.cyvotia.chat.inline

import com.intellij.openapi.editor.markup.RangeHighlighter

internal data class GutterIconInfo(
    val line: Int,
    val highlighter: RangeHighlighter
)
