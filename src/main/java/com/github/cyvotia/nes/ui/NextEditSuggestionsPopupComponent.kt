/*
 * Builds a Swing panel that previews a next-edit suggestion as an inline diff inside a read-only
 * editor field. On construction it reads the text that the suggestion's LSP range covers in the
 * current editor and diffs it against the suggested text with DiffCalculator. It then puts a
 * one-space prefix on each diff line, strips the indentation the lines share, and shows the joined
 * lines in an editor field typed by the original file's language. Editor customizations hide
 * gutters, caret and scroll bars, match the text-field background, and queue line and inline
 * background highlighters on the event dispatch thread. Highlight offsets are recomputed from the
 * processed lines, so the prefix length and the removed indentation must stay in step between
 * formatting and highlighting.
 */
package com.github.cyvotia.nes.ui

import com.github.cyvotia.chat.formatting.LanguageUtils
import com.github.cyvotia.lang.agent.commands.NextEditSuggestionsResult
import com.github.cyvotia.nes.utils.DiffCalculator
import com.github.cyvotia.platform.utils.runReadAction
import com.github.cyvotia.style.Style
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.actions.IncrementalFindAction
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.markup.HighlighterTargetArea
import com.intellij.openapi.editor.markup.MarkupModel
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiManager
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.EditorCustomization
import com.intellij.ui.EditorTextFieldProvider
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.ScrollPaneConstants
import kotlin.math.max
import kotlin.math.min

/**
 * Without currentEditor the original text is empty, so the diff is taken against nothing and the
 * suggestion appears as wholly new content.
 */
class NextEditSuggestionsPopupComponent(
    private val suggestion: NextEditSuggestionsResult.NextEditSuggestions,
    private val project: Project,
    private val currentEditor: Editor? = null
) : JPanel(BorderLayout()) {

    private val diffCalculator = DiffCalculator()

    companion object {
        // Scaled once when the companion is initialized; it is the lower bound for the adaptive
        // width in createInlineDiffEditorField.
        private val MIN_POPUP_WIDTH = JBUI.scale(350) // Minimum popup width

        // Unscaled estimate that is multiplied by the longest line's length, e.g. 60 characters
        // give 480 pixels before padding.
        private const val CHAR_WIDTH = 8 // Average character width in pixels
        private const val CONTENT_PADDING = 20 // Padding for content area
        private const val BORDER_WIDTH = 4 // Left border width
        private const val BORDER_CORNER_RADIUS = 2 // Border corner radius
        private const val CONTENT_LEFT_MARGIN = 6 // Content left margin
        // Must equal the single space prepended to each line in createInlineDiffEditorField;
        // removeCommonIndentation and both highlighting passes skip exactly this many characters.
        private const val DIFF_PREFIX_LENGTH = 1 // Length of the leading prefix character
    }

    /**
     * Property initializers and init blocks run in source order, so diffCalculator is already set
     * when initComponents builds the diff.
     */
    init {
        // Set overall background color to match editor
        background = UIUtil.getTextFieldBackground()
        border = JBUI.Borders.empty(6, 6)
        initComponents()
    }

    /**
     * The coloured bar sits in WEST and the diff editor sits in CENTER, inside a wrapper that adds
     * the scaled left margin.
     */
    private fun initComponents() {
        // Create a left-bordered container with solid color border
        val leftBorderPanel = createLeftBorderPanel()

        // Add the border panel to the left side
        add(leftBorderPanel, BorderLayout.WEST)

        // Create content panel with inline diff editor
        val contentPanel = createContentPanel()

        // Create content wrapper with left padding
        val contentWrapper = JPanel(BorderLayout()).apply {
            background = UIUtil.getTextFieldBackground()
            border = JBUI.Borders.emptyLeft(CONTENT_LEFT_MARGIN)
            add(contentPanel, BorderLayout.CENTER)
        }

        add(contentWrapper, BorderLayout.CENTER)
    }

    private fun createLeftBorderPanel(): JComponent {
        // Zero preferred height lets BorderLayout stretch the bar to the panel's full height,
        // while the width stays at the scaled BORDER_WIDTH.
        return object : JPanel() {
            init {
                preferredSize = Dimension(JBUI.scale(BORDER_WIDTH), 0)
                // Non-opaque, so Swing does not fill the panel background and only the rounded bar
                // below is drawn.
                isOpaque = false
                background = UIUtil.getTextFieldBackground()
            }

            override fun paintComponent(g: Graphics) {
                super.paintComponent(g)

                val g2 = g as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

                // Solid color border
                g2.color = Style.Colors.NextEditSuggestions.borderLine
                val cornerRadius = JBUI.scale(BORDER_CORNER_RADIUS)
                // Fills the whole strip; the corner radius only rounds its top and bottom ends.
                g2.fillRoundRect(0, 0, width, height, cornerRadius, cornerRadius)
            }
        }
    }

    /**
     * Reads the original range text, diffs it against the suggestion, and wraps the resulting
     * lines in the editor field.
     */
    private fun createContentPanel(): JComponent {
        // Use DiffCalculator to calculate diff
        val originalText = getOriginalTextFromRange()
        val suggestionText = suggestion.text

        val diffLines = diffCalculator.calculateInlineDiff(originalText, suggestionText)

        return createInlineDiffEditorField(diffLines)
    }

    /**
     * Converts the LSP line/character pairs to offsets as line start plus column, e.g. start (2,4)
     * on a line starting at offset 30 gives 34. A line outside the document makes
     * getLineStartOffset throw, and the catch turns that into empty text.
     */
    private fun getOriginalTextFromRange(): String {
        val editor = currentEditor ?: return ""
        val document = editor.document
        val range = suggestion.range

        // Convert LSP range to document offsets
        val startLine = range.start.line
        val startColumn = range.start.character
        val endLine = range.end.line
        val endColumn = range.end.character

        return try {
            val startOffset = document.getLineStartOffset(startLine) + startColumn
            val endOffset = document.getLineStartOffset(endLine) + endColumn

            // Ensure offsets are valid
            val safeStartOffset = max(0, min(startOffset, document.textLength))
            // Clamping end to at least start keeps the TextRange valid; a range that ends before
            // it starts yields empty text instead of an exception.
            val safeEndOffset = max(safeStartOffset, min(endOffset, document.textLength))

            document.getText(TextRange(safeStartOffset, safeEndOffset))
        } catch (_: Exception) {
            ""
        }
    }

    private fun createInlineDiffEditorField(diffLines: List<DiffCalculator.DiffLine>): JComponent {
        // Add a leading space to each line
        val formattedLines = diffLines.map { " ${it.text}" }
        val processedLines = removeCommonIndentation(formattedLines)
        val diffText = processedLines.joinToString("\n")

        // The file type, language and PSI view provider lookups run under a read action.
        return runReadAction {
            // Create LightVirtualFile with language hint based on the current file
            val originalFile = currentEditor?.virtualFile
            // Reusing the original file name lets type detection match the edited file, and
            // "diff.txt" is the fallback when there is no editor or file.
            val fileName = originalFile?.name ?: "diff.txt"
            val file = LightVirtualFile(fileName, diffText)

            // Set appropriate file type based on the original file
            file.fileType = originalFile?.let {
                FileTypeManager.getInstance().getFileTypeByFile(it)
            } ?: FileTypeManager.getInstance().getFileTypeByFileName(fileName)

            // Set language based on the original file
            file.language = originalFile?.let {
                LanguageUtils.determineLanguage(project, file, it.extension)
            } ?: LanguageUtils.determineLanguage(project, file, file.extension)

            // Use EditorTextFieldProvider to create editor field
            val editorField = EditorTextFieldProvider.getInstance()
                .getEditorField(
                    file.language,
                    project,
                    listOf(
                        EditorCustomization { configureEditorBasicSettings(it) },
                        EditorCustomization { configureEditorColors(it) },
                        EditorCustomization { configureInlineDiffHighlighting(it, processedLines, diffLines) }
                    )
                )

            // Use the document of the light file, if available
            val snippetViewProvider = PsiManager.getInstance(editorField.project).findViewProvider(file)
            // When PSI has a view provider for the light file, the field is bound to that
            // document; the text is still set explicitly further down.
            if (snippetViewProvider != null) {
                editorField.document = snippetViewProvider.document
            }

            // Set as read-only
            editorField.isViewer = true
            editorField.isFocusable = false

            // Calculate adaptive width based on content length
            val maxLineLength = diffText.lines().maxOfOrNull { it.length } ?: 0
            val contentWidth = maxLineLength * CHAR_WIDTH + JBUI.scale(CONTENT_PADDING)          // Scale for different screen densities
            val adaptiveWidth = max(MIN_POPUP_WIDTH, contentWidth)

            // Set content
            editorField.text = diffText

            // Set preferred size
            editorField.setPreferredWidth(adaptiveWidth)

            editorField
        }
    }

    /**
     * Each line keeps its first character and loses the smallest run of leading whitespace found
     * after it. For example, " ····foo" and " ··bar" share 2, giving " ··foo" and " bar". Lines
     * that are only the prefix, or empty, are left out of the minimum and returned unchanged.
     */
    private fun removeCommonIndentation(lines: List<String>): List<String> {
        if (lines.isEmpty()) return lines

        // Calculate minimum indentation, excluding diff prefix characters
        val minIndentation = lines
            .filter { it.length > DIFF_PREFIX_LENGTH }
            .map { line ->
                val contentWithoutPrefix = line.substring(DIFF_PREFIX_LENGTH)
                contentWithoutPrefix.takeWhile { it.isWhitespace() }.length
            }
            .minOrNull() ?: 0

        return lines.map { line ->
            if (line.length > DIFF_PREFIX_LENGTH) {
                val prefix = line.substring(0, DIFF_PREFIX_LENGTH) // Keep prefix character
                val content = line.substring(DIFF_PREFIX_LENGTH)
                if (content.length >= minIndentation) {
                    prefix + content.substring(minIndentation)
                } else {
                    line
                }
            } else {
                line
            }
        }
    }

    /**
     * Strips editor chrome so the field looks like a plain read-only snippet; soft wraps fold long
     * lines instead of scrolling.
     */
    private fun configureEditorBasicSettings(editorEx: EditorEx) {
        val settings = editorEx.settings
        settings.apply {
            isLineNumbersShown = false
            isLineMarkerAreaShown = false
            isAutoCodeFoldingEnabled = false
            isUseSoftWraps = true
            isAnimatedScrolling = true
            isBlinkCaret = false
            isRightMarginShown = false
            isShowIntentionBulb = false
            isCaretRowShown = false
            isIndentGuidesShown = false
            isFoldingOutlineShown = false
        }

        editorEx.apply {
            isViewer = true
            setCaretVisible(false)
            setCaretEnabled(false)
            // Both scroll bars are off, so the visible size comes from setPreferredWidth and soft
            // wrapping rather than scrolling.
            scrollPane.horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
            scrollPane.verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER
            scrollPane.border = null
            isOneLineMode = false
            // Turns off incremental search in this preview editor.
            putUserData(IncrementalFindAction.SEARCH_DISABLED, true)
            colorsScheme = EditorColorsManager.getInstance().globalScheme
        }
    }

    /**
     * Paints the editor, its scroll pane, both scroll bars and the content component in the
     * text-field background so the popup shows no visible seams.
     */
    private fun configureEditorColors(editorEx: EditorEx) {
        val backgroundColor = UIUtil.getTextFieldBackground()

        editorEx.apply {
            setBackgroundColor(backgroundColor)
            scrollPane.apply {
                background = backgroundColor
                verticalScrollBar.background = backgroundColor
                horizontalScrollBar.background = backgroundColor
            }
            contentComponent.apply {
                background = backgroundColor
                border = null
            }
        }
    }

    /**
     * Walks the processed lines and tracks each one's start offset, assuming they were joined with
     * one "\n". For example, " ab" covers 0..3, the separator is skipped, and " cd" covers 4..7.
     * Lines at the same index in processedLines and originalDiffLines describe the same diff line,
     * because both lists come from one map over diffLines.
     */
    private fun configureInlineDiffHighlighting(
        editorEx: EditorEx,
        processedLines: List<String>,
        originalDiffLines: List<DiffCalculator.DiffLine>
    ) {
        // Apply highlighting later on the event dispatch thread
        ApplicationManager.getApplication().invokeLater {
            val document = editorEx.document
            val markupModel = editorEx.markupModel

            // Clearing first means a repeated run does not stack duplicate highlighters.
            markupModel.removeAllHighlighters()

            var currentOffset = 0
            processedLines.forEachIndexed { lineIndex, processedLine ->
                val originalDiffLine = originalDiffLines.getOrNull(lineIndex)

                val lineLength = processedLine.length
                val lineEndOffset = currentOffset + lineLength

                // Apply background highlighting for added/deleted lines
                val lineAttributes = when (originalDiffLine?.type) {
                    DiffCalculator.LineType.ADDED -> createAddedAttributes()
                    DiffCalculator.LineType.DELETED -> createDeletedAttributes()
                    else -> null
                }

                // If the document is shorter than the joined lines predict, the remaining ranges
                // are clamped or skipped.
                if (lineAttributes != null && currentOffset < document.textLength) {
                    val safeEndOffset = min(lineEndOffset, document.textLength)
                    if (currentOffset < safeEndOffset) {
                        // Whole-line backgrounds go on layer 3000, and inline changes go on 3001
                        // so they paint over them.
                        markupModel.addRangeHighlighter(
                            currentOffset,
                            safeEndOffset,
                            3000, // Highlighter layer for line backgrounds
                            lineAttributes,
                            HighlighterTargetArea.EXACT_RANGE
                        )
                    }
                }

                // Apply fine-grained highlighting for modified lines with inline changes
                if (originalDiffLine?.type == DiffCalculator.LineType.MODIFIED &&
                    originalDiffLine.inlineChanges.isNotEmpty()
                ) {

                    // MODIFIED lines get no whole-line background, only the character ranges from
                    // their inline changes. The start offset is shifted past the prefix space.
                    applyInlineHighlighting(
                        markupModel,
                        document,
                        currentOffset + DIFF_PREFIX_LENGTH, // skip the leading space
                        originalDiffLine,
                        processedLine
                    )
                }

                currentOffset = lineEndOffset
                // Skip the line separator, if there is one
                if (lineIndex < processedLines.size - 1 && currentOffset < document.textLength) {
                    currentOffset++
                }
            }
        }
    }

    /**
     * Inline change offsets are relative to the unprocessed diff text, so they are shifted left by
     * the indentation removed. For example, with original indent 4 and processed indent 2, a
     * change at 8..9 maps to 6..7 and is then added to lineStartOffset.
     */
    private fun applyInlineHighlighting(
        markupModel: MarkupModel,
        document: Document,
        lineStartOffset: Int,
        originalDiffLine: DiffCalculator.DiffLine,
        processedLine: String
    ) {
        val originalContent = originalDiffLine.text
        val processedContent = processedLine.substring(DIFF_PREFIX_LENGTH)

        // Calculate how much indentation was removed
        val originalIndent = originalContent.takeWhile { it.isWhitespace() }.length
        val processedIndent = processedContent.takeWhile { it.isWhitespace() }.length
        // A positive value is the number of whitespace characters that removeCommonIndentation
        // stripped from this line.
        val indentationDifference = originalIndent - processedIndent

        // Apply the calculated offsets directly to the processed line
        originalDiffLine.inlineChanges.forEach { change ->
            // Adjust offsets based on removed indentation
            val adjustedStartOffset = max(0, change.startOffset - indentationDifference)
            // Start is clamped at 0 and end at no less than start, so a change lying wholly inside
            // removed indentation becomes empty.
            val adjustedEndOffset = max(adjustedStartOffset, change.endOffset - indentationDifference)

            val startOffset = lineStartOffset + adjustedStartOffset
            val endOffset = lineStartOffset + adjustedEndOffset

            // Boundary check
            if (startOffset < 0 || startOffset >= document.textLength || startOffset >= endOffset) {
                return@forEach
            }

            val attributes = when (change.type) {
                DiffCalculator.ChangeType.ADDED -> createAddedAttributes()
                DiffCalculator.ChangeType.DELETED -> createDeletedAttributes()
            }

            // The end is clamped to the document length, so a change that runs past the end is cut
            // short rather than dropped.
            val safeEndOffset = min(endOffset, document.textLength)
            if (startOffset < safeEndOffset) {
                markupModel.addRangeHighlighter(
                    startOffset,
                    safeEndOffset,
                    3001, // Above the line background layer
                    attributes,
                    HighlighterTargetArea.EXACT_RANGE
                )
            }
        }
    }

    /**
     * Each call builds a new TextAttributes object that sets only a background colour, for use by
     * both highlighting passes.
     */
    private fun createAddedAttributes(): TextAttributes {
        return TextAttributes().apply {
            backgroundColor = Style.Colors.Diff.addedBackground
        }
    }

    private fun createDeletedAttributes(): TextAttributes {
        return TextAttributes().apply {
            backgroundColor = Style.Colors.Diff.deletedBackground
        }
    }
}
