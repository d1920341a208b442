/*
 * Builds a Swing panel that shows a review comment's suggested edit as a small diff: a rounded
 * header label above a three-column table of line number, sign and text. The table model reads the
 * commented file's current text through the IDE's virtual file and document managers, adds each
 * line in the comment's range as a "-" row, then each suggestion line as a "+" row. Before each
 * cell is painted, the table's prepareRenderer reads that row's sign to pick colours, then applies
 * per-column alignment, font and padding. The content column uses a wrapping text-area renderer
 * that enlarges row heights as it measures text.
 */
package com.github.cyvotia.codeReview

import com.github.cyvotia.chat.conversation.agent.rpc.command.ReviewComment
import com.github.cyvotia.style.Style
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.JBUI

import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D

import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JTextArea
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.table.DefaultTableCellRenderer
import javax.swing.table.DefaultTableModel
import javax.swing.table.TableCellRenderer

/** Panel for displaying suggested changes with diff styling for a specific comment. */
class SuggestedChangesPanel(private val comment: ReviewComment) : JPanel(BorderLayout()) {
    init {
        border = BorderFactory.createEmptyBorder(8, 8, 14, 8)
        createComponents()
    }

    private fun createComponents() {
        val headerPanel = createHeaderPanel()
        add(headerPanel, BorderLayout.NORTH)

        val diffTable = createDiffTable()
        add(diffTable, BorderLayout.CENTER)
    }

    /**
     * Paints its own background as a rounded rectangle 8 px taller than the panel, so the bottom
     * corners fall outside the painted area and only the top corners look rounded; for a 28 px
     * header the shape is 36 px tall.
     */
    private fun createHeaderPanel(): JPanel = object : JPanel(BorderLayout()) {
        override fun paintComponent(g: Graphics) {
            super.paintComponent(g)
            // Works on a copy so the antialiasing hint and colour do not leak into the caller's
            // Graphics; the copy is released by dispose below.
            val g2d = g.create() as Graphics2D
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

            g2d.color = Style.Colors.SuggestedChanges.headerBackground

            val roundRect = RoundRectangle2D.Float(
                0f,
                0f,
                width.toFloat(),
                (height + 8).toFloat(),
                8f,
                8f,
            )
            g2d.fill(roundRect)
            g2d.dispose()
        }
    }.apply {
        background = Style.Colors.SuggestedChanges.headerBackground
        foreground = Style.Colors.SuggestedChanges.headerForeground
        border = BorderFactory.createEmptyBorder(4, 8, 4, 8)
        // Non-opaque so Swing does not fill a square background behind the rounded shape painted
        // above.
        isOpaque = false

        add(JBLabel("Suggested change").apply { foreground = Style.Colors.DISABLED_TEXT }, BorderLayout.WEST)
    }

    private fun createDiffTable(): JBTable {
        val tableModel = createTableModel()

        val table = object : JBTable(tableModel) {
            // Runs for every cell before it is painted, overriding whatever colours the renderer
            // set on its own.
            override fun prepareRenderer(renderer: TableCellRenderer, row: Int, column: Int): Component {
                val component = super.prepareRenderer(renderer, row, column)
                if (component !is JComponent) return component

                // Forces the background fill, otherwise the diff colours set below would not show.
                component.setOpaque(true)

                // Column 1 holds "-" or "+" in every row built by createTableModel, so the cast
                // holds for this model.
                val sign = getValueAt(row, 1) as String
                applyDiffStyling(component, sign, column)

                when (column) {
                    0 -> prepareRendererForLineNumber(component)

                    1 -> prepareRendererForSign(component)

                    2 -> prepareRendererForContent(component)
                }

                return component
            }
        }

        table.apply {
            tableHeader = null
            // Base height only; the wrapping renderer raises individual rows whose text needs more
            // space.
            rowHeight = JBUI.scale(20)
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION)
            cellSelectionEnabled = false
            rowSelectionAllowed = false
            columnSelectionAllowed = false
            isFocusable = false
            background = Style.Colors.InlineChat.background
            setShowHorizontalLines(false)
            setShowVerticalLines(false)
            // Line-number and sign columns are capped at fixed scaled widths, leaving the rest of
            // the width to the content column.
            columnModel.getColumn(0).apply {
                preferredWidth = JBUI.scale(40)
                maxWidth = JBUI.scale(40)
            }
            columnModel.getColumn(1).apply {
                preferredWidth = JBUI.scale(25)
                maxWidth = JBUI.scale(25)
            }
            // Columns 0 and 1 keep the table's default renderer, which the line-number and sign
            // helpers only change when it is a DefaultTableCellRenderer.
            columnModel.getColumn(2).cellRenderer = WrappingTableCellRenderer()
        }
        return table
    }

    /**
     * Columns 0 and 1 count as gutter and column 2 as content: a "-" row gets removed-gutter
     * colours in columns 0 and 1 and removed-content colours in column 2. Any other sign resets to
     * the table background and default foreground, which matters because renderer components are
     * reused from cell to cell.
     */
    private fun applyDiffStyling(component: JComponent, sign: String, column: Int) {
        when (sign) {
            "-" -> {
                when {
                    column <= 1 -> {
                        component.background = Style.Colors.SuggestedChanges.removedGutterBackground
                        component.foreground = Style.Colors.SuggestedChanges.removedGutterForeground
                    }

                    else -> {
                        component.background = Style.Colors.SuggestedChanges.removedContentBackground
                        component.foreground = Style.Colors.SuggestedChanges.removedContentForeground
                    }
                }
            }

            "+" -> {
                when {
                    column <= 1 -> {
                        component.background = Style.Colors.SuggestedChanges.addedGutterBackground
                        component.foreground = Style.Colors.SuggestedChanges.addedGutterForeground
                    }

                    else -> {
                        component.background = Style.Colors.SuggestedChanges.addedContentBackground
                        component.foreground = Style.Colors.SuggestedChanges.addedContentForeground
                    }
                }
            }

            else -> {
                component.background = Style.Colors.InlineChat.background
                component.foreground = JBColor.foreground()
            }
        }
    }

    /**
     * The type checks make this and the next two helpers do nothing for other renderer types.
     */
    internal fun prepareRendererForLineNumber(component: JComponent) {
        if (component is DefaultTableCellRenderer) {
            component.horizontalAlignment = SwingConstants.RIGHT
            component.verticalAlignment = SwingConstants.TOP
            component.font = component.font.deriveFont(Font.PLAIN)
            component.border = BorderFactory.createEmptyBorder(2, 4, 2, 4)
        }
    }

    internal fun prepareRendererForSign(component: JComponent) {
        if (component is DefaultTableCellRenderer) {
            component.horizontalAlignment = SwingConstants.CENTER
            component.verticalAlignment = SwingConstants.TOP
            component.font = component.font.deriveFont(Font.BOLD)
            component.border = BorderFactory.createEmptyBorder(2, 4, 2, 4)
        }
    }

    internal fun prepareRendererForContent(component: JComponent) {
        if (component is JTextArea) {
            // Picks the font family by name but keeps the renderer's current size.
            component.font = Font("JetBrains Mono", Font.PLAIN, component.font.size)
            component.border = BorderFactory.createEmptyBorder(2, 4, 2, 4)
        }
    }

    private fun createTableModel(): DefaultTableModel {
        // Cells are read-only, so the table never opens an editor.
        val tableModel = object : DefaultTableModel() {
            override fun isCellEditable(row: Int, column: Int) = false
        }

        // Add columns
        tableModel.addColumn("#")
        tableModel.addColumn("+/-")
        tableModel.addColumn("Content")

        // Get original content lines
        val originalLines = getOriginalContentLines()

        // Parse suggestion lines
        val suggestionLines = comment.suggestion?.takeIf { it.isNotBlank() }?.lines() ?: emptyList()

        // Add rows
        val startLine = comment.range.start.line
        val endLine = comment.range.end.line

        // Add removed lines
        for (lineIndex in startLine..endLine) {
            // Range lines beyond the end of the document, or all lines when the document could not
            // be read, produce no "-" row.
            if (lineIndex < originalLines.size) {
                val lineContent = originalLines[lineIndex]
                tableModel.addRow(arrayOf((lineIndex + 1).toString(), "-", lineContent))
            }
        }

        // Add added lines
        suggestionLines.forEachIndexed { index: Int, line: String ->
            val lineNumber = startLine + 1 + index
            tableModel.addRow(arrayOf(lineNumber.toString(), "+", line))
        }

        return tableModel
    }

    /**
     * A missing file, a missing document or any exception gives an empty list, so the table then
     * shows only the "+" rows.
     */
    private fun getOriginalContentLines(): List<String> = try {
            val virtualFile = VirtualFileManager.getInstance().findFileByUrl(comment.uri)
            val document = virtualFile?.let { FileDocumentManager.getInstance().getDocument(it) }
            document?.text?.lines() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }

    /** Custom cell renderer that supports text wrapping */
    private inner class WrappingTableCellRenderer : TableCellRenderer {
        /**
         * One text area serves every content cell; each call overwrites its text and size.
         */
        private val textArea = JTextArea().apply {
            lineWrap = true
            wrapStyleWord = true
            isOpaque = true
        }

        override fun getTableCellRendererComponent(
            table: JTable,
            value: Any?,
            isSelected: Boolean,
            hasFocus: Boolean,
            row: Int,
            column: Int,
        ): Component {
            textArea.text = value?.toString() ?: ""

            val columnWidth = table.columnModel.getColumn(column).width
            // Fixing the width with a very large height makes preferredSize report the height of
            // the text wrapped to the current column width.
            textArea.setSize(Dimension(columnWidth, Short.MAX_VALUE.toInt()))

            val preferredHeight = textArea.preferredSize.height
            // Rows only ever grow here: a row made taller for a narrow column stays that height if
            // the column later widens.
            if (table.getRowHeight(row) < preferredHeight) {
                table.setRowHeight(row, preferredHeight)
            }

            // The returned area then receives colours, font and padding from the table's
            // prepareRenderer.
            return textArea
        }
    }
}
