/*
 * Builds read-only Swing components that show a block of text. The preferred path is a
 * syntax-highlighted CodeBlock, with JSON highlighting when the text parses as JSON. If building
 * it throws, a wrapped JTextArea inside a scroll pane is returned instead. Both paths take their
 * height mostly from calculateContentHeight, which merges the real line count with an estimate of
 * wrapped lines at an assumed width and then clamps the result.
 */
package com.github.cyvotia.agent.message.contentRender

import com.github.cyvotia.agent.message.codeblock.CodeBlock
import com.github.cyvotia.style.Style
import com.intellij.openapi.project.Project
import com.intellij.ui.EditorCustomization
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.ui.JBUI
import java.awt.Component
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.JScrollPane
import javax.swing.JTextArea

object EditorUtils {

    /**
     * The result of one height estimate; estimatedLineCount also drives the fallback text area's
     * rows.
     */
    data class HeightCalculation(
        val finalHeight: Int,
        val minHeight: Int,
        val estimatedLineCount: Int
    )

    private fun calculateContentHeight(
        content: String,
        lineHeight: Int,
        maxHeight: Int = JBUI.scale(300),
        includePadding: Boolean = false
    ): HeightCalculation {
        // 精确计算实际行数
        val actualLineCount = content.lineSequence().count()

        // 估算换行后的行数
        val availableWidth = JBUI.scale(400) - JBUI.scale(32) // 减去边距
        val avgCharWidth = JBUI.scale(8) // 等宽字体平均字符宽度
        /**
         * At scale 1 this is (400 - 32) / 8 = 46 characters, which is above the floor of 40.
         */
        val charsPerLine = (availableWidth / avgCharWidth).coerceAtLeast(40)

        val estimatedLinesWithWrapping = estimateWrappedLines(content, charsPerLine)
        /**
         * The estimate counts every line as at least one, so the total is never lower than the
         * real line count.
         */
        val totalLineCount = estimatedLinesWithWrapping.coerceAtLeast(actualLineCount)

        // 计算高度
        val baseHeight = totalLineCount * lineHeight
        val padding = if (includePadding) JBUI.scale(20) else 0
        val calculatedHeight = baseHeight + padding

        // 设置合理的最小和最大高度
        val minHeight = lineHeight + JBUI.scale(10)
        /**
         * coerceIn throws if minHeight exceeds maxHeight, so a line height above maxHeight minus
         * scale(10) would fail here.
         */
        val constrainedHeight = calculatedHeight.coerceIn(minHeight, maxHeight)

        // 未达到最大高度时额外预留少量空间，但不超过最大高度
        val finalHeight = if (constrainedHeight < maxHeight) {
            // Example at scale 1 with lineHeight 20 and padding: 5 lines give 100 + 20 = 120,
            // which is within 30..300, so the final height is 124.
            constrainedHeight + JBUI.scale(4)
        } else {
            constrainedHeight
        }.coerceAtMost(maxHeight)

        return HeightCalculation(
            finalHeight = finalHeight,
            minHeight = minHeight,
            estimatedLineCount = totalLineCount
        )
    }

    /**
     * 创建语法高亮的编辑器组件
     */
    fun createHighlightedEditor(project: Project, content: String): Component {
        // Any exception from creating the CodeBlock falls through to the plain text area.
        return try {
            // 有效的 JSON 按 json 高亮，否则不指定语言
            val language = if (isValidJson(content)) "json" else null
            // 创建语法高亮编辑器
            val codeBlock = CodeBlock(project, content, language, listOf(EditorCustomization {
                // The customization receives the editor and sizes it from its own lineHeight.
                it.settings.isUseSoftWraps = true

                // 超过15行时固定高度并显示滚动条
                val lineCount = content.lines().size
                val maxLines = 15

                // With lineHeight 18 and more than 15 lines, the height is fixed at 15 * 18 + 20 =
                // 290 at scale 1.
                val maxHeight = if (lineCount > maxLines) {
                    // 超过15行固定高度，启用滚动条
                    maxLines * it.lineHeight + JBUI.scale(20)
                } else {
                    // 未超过15行，根据实际行数设置高度
                    val heightCalc = calculateContentHeight(content, it.lineHeight, JBUI.scale(300), true)
                    heightCalc.finalHeight
                }

                it.component.maximumSize = java.awt.Dimension(Int.MAX_VALUE, maxHeight)
                // The preferred height is capped at scale(300) even when the maximum is larger.
                // For example, lineHeight 22 gives a maximum of 350 but a preferred height of 300.
                it.component.preferredSize = java.awt.Dimension(
                    it.component.preferredSize.width,
                    maxHeight.coerceAtMost(JBUI.scale(300))
                )

                // 如果超过15行按需显示垂直滚动条
                if (lineCount > maxLines) {
                    // Only the fixed-height case can overflow, so only it gets a scroll bar.
                    it.scrollPane.verticalScrollBarPolicy =
                        javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                } else {
                    it.scrollPane.verticalScrollBarPolicy =
                        javax.swing.JScrollPane.VERTICAL_SCROLLBAR_NEVER
                }
            }))

            codeBlock
        } catch (e: Exception) {
            // 回退到普通文本编辑器
            createFallbackTextArea(content)
        }
    }

    /**
     * 检查字符串是否为有效的 JSON
     */
    fun isValidJson(content: String): Boolean {
        return try {
            // Surrounding whitespace is trimmed before parsing, and any parse exception reports
            // false.
            com.google.gson.JsonParser.parseString(content.trim())
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 创建回退文本区域
     */
    fun createFallbackTextArea(content: String): Component {
        // 计算估计行数 - 不使用实际组件获取字体度量
        val estimatedLineHeight = JBUI.scale(20) // 估计的行高
        // Uses the default scale(300) cap and no padding, because the border and the real font
        // metrics are not known yet.
        val heightCalc = calculateContentHeight(content, estimatedLineHeight)

        val textArea = JTextArea(content).apply {
            isEditable = false
            isOpaque = true
            lineWrap = true
            wrapStyleWord = true
            font = try {
                JBUI.Fonts.create("JetBrains Mono", 12)
            } catch (e: Exception) {
                JBUI.Fonts.smallFont()
            }
            foreground = Style.Colors.SECONDARY_TEXT
            background = Style.Colors.Terminal.background
            border = BorderFactory.createEmptyBorder(
                JBUI.scale(8),
                JBUI.scale(12),
                JBUI.scale(8),
                JBUI.scale(12)
            )
            // 设置行数
            rows = heightCalc.estimatedLineCount.coerceAtMost(15)
        }

        val scrollPane = JBScrollPane(textArea).apply {
            verticalScrollBarPolicy = JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
            horizontalScrollBarPolicy = JScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            border = BorderFactory.createEmptyBorder()
            // The preferred width of scale(400) matches the width assumed in
            // calculateContentHeight.
            preferredSize = java.awt.Dimension(JBUI.scale(400), heightCalc.finalHeight)
            minimumSize = java.awt.Dimension(JBUI.scale(300), heightCalc.minHeight)
            maximumSize = java.awt.Dimension(Int.MAX_VALUE, heightCalc.finalHeight)

            // 视口背景与文本区域保持一致
            viewport.background = Style.Colors.Terminal.background
        }

        return scrollPane
    }

    // 辅助方法：估算换行后的行数
    private fun estimateWrappedLines(content: String, charsPerLine: Int): Int {
        // Ceiling division per line: a 100-character line at 46 per line gives (100 + 45) / 46 =
        // 3. Empty content still yields one line.
        return content.lineSequence().sumOf { line ->
            if (line.length <= charsPerLine) 1
            else (line.length + charsPerLine - 1) / charsPerLine
        }
    }
}
