/*
 * Shared base for token kinds: subclasses supply the regex and the parsing, and this class marks
 * every regex match in a Swing styled document. highlightInDocument colours the text of each
 * match, then replaces the component's previous highlights with new rounded-background ones. It
 * stores the highlight tags as a document property so the next call can remove them. The private
 * painter draws each highlight as a padded rounded rectangle whose width is measured from the
 * token text.
 */
package com.github.cyvotia.agent.tokens

import com.github.cyvotia.style.Style
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.geom.RoundRectangle2D
import javax.swing.text.JTextComponent
import javax.swing.text.LayeredHighlighter
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants
import javax.swing.text.StyledDocument
import javax.swing.text.View

abstract class InputTokenSupport(
    val name: String,
    val tokenPattern: Regex
) {
    abstract fun parseToken(tokenText: String): InputToken?
    abstract fun containsToken(text: String, inputToken: InputToken): Boolean

    fun buildHighlightAttributes(): SimpleAttributeSet {
        return SimpleAttributeSet().apply {
            StyleConstants.setForeground(this, Style.Colors.inputTokenColor)
        }
    }

    /**
     * The key includes the support's name, so different supports highlighting the same document
     * keep separate tag lists.
     */
    private val highlightTagsKey = "copilot.$name.highlightTags"

    fun highlightInDocument(component: JTextComponent, doc: StyledDocument) {
        // If the text cannot be read, the method returns without changing anything.
        val text = runCatching { doc.getText(0, doc.length) }.getOrNull() ?: return
        val attr = buildHighlightAttributes()
        val tokenRanges = mutableListOf<Pair<Int, Int>>()
        tokenPattern.findAll(text).forEach { m ->
            val start = m.range.first
            val endExclusive = m.range.last + 1
            if (start >= 0 && endExclusive <= doc.length) {
                // With replace set to false, the colour is merged into the existing character
                // attributes instead of replacing them.
                doc.setCharacterAttributes(start, endExclusive - start, attr, false)
                tokenRanges += start to endExclusive
            }
        }
        val highlighter = component.highlighter
        val painter = InputTokenRoundedHighlightPainter(
            background = Style.Colors.inputTokenBackground,
            border = null
        )
        @Suppress("UNCHECKED_CAST")
        val existingTags = (doc.getProperty(highlightTagsKey) as? MutableList<Any>) ?: mutableListOf<Any>().also { doc.putProperty(highlightTagsKey, it) }
        existingTags.forEach {
            runCatching { highlighter.removeHighlight(it) }
        }
        existingTags.clear()
        tokenRanges.forEach { (start, endExclusive) ->
            runCatching {
                val tag = highlighter.addHighlight(start, endExclusive, painter)
                existingTags += tag
            }
        }
    }

    private class InputTokenRoundedHighlightPainter(
        private val background: Color,
        private val border: Color?,
        private val baseArc: Float = 12f
    ) : LayeredHighlighter.LayerPainter() {
        override fun paint(g: Graphics, startOffset: Int, endOffset: Int, bounds: Shape?, component: JTextComponent?) {
            // Full bounds painting not required; layered painting handles it.
        }

        override fun paintLayer(
            g: Graphics,
            start: Int,
            endExclusive: Int,
            viewBounds: Shape,
            editor: JTextComponent,
            view: View,
        ): Shape {
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            try {
                // If the start offset cannot be mapped to view coordinates, nothing is painted.
                val startRect = runCatching { editor.modelToView2D(start)?.bounds }.getOrNull() ?: return viewBounds
                val r = Rectangle(startRect)
                // The width comes from the component font's measurement of the token text, falling
                // back to the start rectangle's width for empty ranges or errors.
                val textWidth = runCatching {
                    val len = (endExclusive - start).coerceAtLeast(0)
                    if (len > 0) {
                        val txt = editor.document.getText(start, len)
                        editor.getFontMetrics(editor.font).stringWidth(txt)
                    } else r.width
                }.getOrDefault(r.width)
                if (textWidth > 0) r.width = textWidth
                val padH = 2
                val padV = 2
                val x = (r.x - padH).toFloat()
                val y = (r.y - padV).toFloat()
                val w = (r.width + padH * 2).toFloat()
                val h = (r.height + padV * 2).toFloat()
                // The arc is capped so the corners fit the box. Example: a line height of 16 gives
                // h = 20 and arc = min(12, 18) = 12, while a height of 6 gives h = 10 and arc = 8.
                val arc = baseArc.coerceAtMost((h - 2f).coerceAtLeast(0f))
                val shape = RoundRectangle2D.Float(x, y, w, h, arc, arc)
                g2.color = background
                g2.fill(shape)
                if (border != null) {
                    g2.color = border
                    g2.draw(shape)
                }
            } finally {
                g2.dispose()
            }
            // viewBounds is returned unchanged as the painted region.
            return viewBounds
        }
    }
}
