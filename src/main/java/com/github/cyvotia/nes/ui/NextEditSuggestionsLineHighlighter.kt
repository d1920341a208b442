/*
 * Keeps every highlighter it adds, so each showHighlighters() first removes the previous one and
 * at most one is live. The suggestion's lines are clamped to the document before offsets are
 * taken.
 */
package com.github.cyvotia.nes.ui

import com.github.cyvotia.lang.agent.commands.NextEditSuggestionsResult
import com.github.cyvotia.style.Style
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.RangeHighlighter
import com.intellij.openapi.editor.markup.TextAttributes

import java.awt.Color

/**
 * Marks the lines a next edit suggestion would replace with a faint background and an error-stripe
 * mark, while its popup is shown.
 */
class NextEditSuggestionsLineHighlighter(private val editor: Editor) {
    private val highlighters = mutableListOf<RangeHighlighter>()

    fun showHighlighters(suggestion: NextEditSuggestionsResult.NextEditSuggestions) {
        hideHighlighters()
        if (editor.isDisposed) return

        val document = editor.document
        // An empty document has no line whose offsets could be asked for.
        if (document.lineCount == 0) return
        val lastLine = document.lineCount - 1
        val startLine = suggestion.range.start.line.coerceIn(0, lastLine)
        val endLine = suggestion.range.end.line.coerceIn(startLine, lastLine)

        val color = Style.Colors.NextEditSuggestions.LineHighlighter
        val attributes = TextAttributes().apply {
            // The theme colour at low alpha, so the text stays readable over it.
            backgroundColor = Color(color.red, color.green, color.blue, BACKGROUND_ALPHA)
            errorStripeColor = color
        }
        highlighters.add(
            editor.markupModel.addRangeHighlighter(
                document.getLineStartOffset(startLine),
                document.getLineEndOffset(endLine),
                HIGHLIGHTER_LAYER,
                attributes,
                HighlighterTargetArea.LINES_IN_RANGE
            )
        )
    }

    fun hideHighlighters() {
        if (highlighters.isEmpty()) return
        val markupModel = editor.markupModel
        // Highlighters the markup model no longer holds as valid are skipped and only dropped from
        // the list.
        highlighters.forEach { if (it.isValid) markupModel.removeHighlighter(it) }
        highlighters.clear()
    }

    companion object {
        /**
         * 40 of 255, so the fill is about 16% opaque.
         */
        private const val BACKGROUND_ALPHA = 40
        private const val HIGHLIGHTER_LAYER = 2999
    }
}
