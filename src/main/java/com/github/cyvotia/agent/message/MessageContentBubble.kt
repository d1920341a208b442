/*
 * Wraps a message component in a rounded, tinted bubble that sits toward the right of a GridBag
 * row, and clears inner padding from a component tree. buildRightAlignedBubble takes its column
 * unit from font metrics and uses it for the left indent and the bubble's side padding. The
 * optional beforeWrap hook runs on the content first, so a caller can pass stripHorizontalPadding
 * there to clear margins before the bubble adds its own padding.
 */
package com.github.cyvotia.agent.message

import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.awt.Dimension
import java.awt.Font
import java.awt.FontMetrics
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Insets
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JPanel

/**
 * Utility object providing a character‚Äëbased width chat bubble constructor.
 *  - Uses the width of 'M' (at least 8 px) as the column unit for the left indent
 *    and the horizontal bubble padding.
 *  - Layout: left spacer with a minimum width of sideIndentColumns columns, then the
 *    bubble (weight=1, anchored east) + fixed right padding + fixed bottom gap.
 */
object MessageContentBubble {

    /**
     * arc is the corner arc width and height passed to RoundRectangle2D; sideIndentColumns and
     * horizontalCharPadding count columns, while verticalPadding and bottomGap are pixels passed
     * through JBUI.scale.
     */
    data class BubbleParams(
        val arc: Float = 12f,
        val sideIndentColumns: Int = 4,
        val minColumns: Int = 32,
        val verticalPadding: Int = 6,
        val horizontalCharPadding: Int = 0,
        val bottomGap: Int = 4
    )

    fun buildRightAlignedBubble(
        content: JComponent,
        font: Font,
        metricsProvider: (Font) -> FontMetrics,
        bubbleBg: JBColor = JBColor(Color(0xD4E2FF), Color(0x264F78)),
        params: BubbleParams = BubbleParams(),
        beforeWrap: (JComponent) -> Unit = {}
    ): JComponent {
        // Runs before measuring and before the content is added, so any padding changes it makes
        // are in place when the bubble lays out.
        beforeWrap(content)
        val fm = metricsProvider(font)
        // Example: if 'M' is 7 px wide, the unit becomes 8, so a horizontalCharPadding of 2 gives
        // 16 px on each side.
        val columnWidthValue = fm.charWidth('M').coerceAtLeast(8)
        val bubblePadding = JBUI.insets(
            JBUI.scale(params.verticalPadding),
            params.horizontalCharPadding * columnWidthValue,
            JBUI.scale(params.verticalPadding),
            params.horizontalCharPadding * columnWidthValue
        )
        val bubble = object : JPanel(BorderLayout()) {
            init {
                // Keeps super.paintComponent from filling the rectangular background, so only the
                // rounded shape painted below shows.
                isOpaque = false
                border = BorderFactory.createEmptyBorder(
                    bubblePadding.top, bubblePadding.left, bubblePadding.bottom, bubblePadding.right
                )
                add(content, BorderLayout.CENTER)
            }
            override fun paintComponent(g: Graphics) {
                val g2 = g as Graphics2D
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.color = bubbleBg
                // The fill is drawn before super.paintComponent so the children paint on top of
                // it.
                g2.fill(RoundRectangle2D.Float(0f, 0f, width.toFloat(), height.toFloat(), params.arc, params.arc))
                super.paintComponent(g)
            }
        }
        val wrapper = JPanel(GridBagLayout()).apply {
            isOpaque = false
            border = BorderFactory.createEmptyBorder(0, 0, JBUI.scale(params.bottomGap), JBUI.scale(12))
        }
        val fillerCons = GridBagConstraints().apply {
            gridx = 0; gridy = 0; fill = GridBagConstraints.BOTH
        }
        val bubbleCons = GridBagConstraints().apply {
            // weightx gives all spare width to this column, but VERTICAL fill keeps the bubble at
            // its preferred width, and EAST pushes it to the right edge.
            gridx = 1; gridy = 0; weightx = 1.0; weighty = 1.0; fill = GridBagConstraints.VERTICAL; anchor = GridBagConstraints.EAST
        }
        val leftSpacer = object : JPanel() {
            // Only the minimum width is overridden. With the defaults and an 8 px unit, that is 4
            // × 8 = 32 before scaling.
            override fun getMinimumSize(): Dimension = Dimension(JBUI.scale(params.sideIndentColumns * columnWidthValue), 0)
        }.apply { isOpaque = false }
        wrapper.add(leftSpacer, fillerCons)
        wrapper.add(bubble, bubbleCons)
        return wrapper
    }

    fun stripHorizontalPadding(root: JComponent, targetClassNames: Set<String>) {
        fun walk(c: Component) {
            // Editor panes always lose their margin. Other components are matched by exact runtime
            // class name, so subclasses are not matched. Recursion then visits every child
            // container, depth first.
            if (c is JEditorPane) {
                c.margin = Insets(0, 0, 0, 0)
            } else if (c is JComponent) {
                val cn = c.javaClass.name
                if (cn in targetClassNames) {
                    c.border = BorderFactory.createEmptyBorder(0, 0, 0, 0)
                }
            }
            if (c is Container) c.components.forEach { walk(it) }
        }
        walk(root)
    }
}
