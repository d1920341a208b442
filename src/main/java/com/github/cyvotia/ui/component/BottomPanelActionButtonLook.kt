/*
 * Draws action-button borders as a filled rounded ring and never paints a background. The button
 * state picks the ring: pushed or selected buttons get the theme focus colour at BW width, every
 * other state gets the references border colour from Style at LW width. The ring lies inside the
 * component's insets and is the even-odd difference of an outer round rectangle with buttonArc
 * corners and an inner one inset by the width. With withBorder false the width is zero, so the two
 * rectangles coincide and nothing shows.
 */
package com.github.cyvotia.ui.component

import com.github.cyvotia.style.Style
import com.intellij.ide.ui.laf.darcula.DarculaUIUtil
import com.intellij.openapi.actionSystem.ActionButtonComponent
import com.intellij.openapi.actionSystem.impl.IdeaActionButtonLook
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import java.awt.geom.Path2D
import java.awt.geom.RoundRectangle2D
import javax.swing.JComponent

class BottomPanelActionButtonLook(private val withBorder: Boolean = true) : IdeaActionButtonLook() {
    override fun paintBorder(g: Graphics, component: JComponent, state: Int) {
        when (state) {
            ActionButtonComponent.PUSHED, ActionButtonComponent.SELECTED -> {
                paintBorder(
                    g,
                    component,
                    JBUI.CurrentTheme.Focus.focusColor(),
                    if (withBorder) DarculaUIUtil.BW.float else 0.0f
                )
            }

            else -> {
                paintBorder(
                    g,
                    component,
                    Style.Colors.InputArea.References.border,
                    if (withBorder) DarculaUIUtil.LW.float else 0.0f
                )
            }
        }
    }

    private fun paintBorder(g: Graphics, component: JComponent, color: Color, thick: Float) {
        val rect = Rectangle(component.size)
        JBInsets.removeFrom(rect, component.insets)
        paintLookBorder(g, rect, color, thick)
    }

    /**
     * The inherited three-argument entry always uses the thin LW width, whatever the button state.
     */
    override fun paintLookBorder(g: Graphics, rect: Rectangle, color: Color) {
        paintLookBorder(g, rect, color, DarculaUIUtil.LW.float)
    }

    private fun paintLookBorder(g: Graphics, rect: Rectangle, color: Color, thick: Float) {
        // Paints on a copy so the antialiasing hint and colour don't leak into the caller's
        // Graphics.
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        try {
            g2.color = color
            // Even-odd fill of outer and inner round rectangles leaves only the ring
            val border = Path2D.Float(Path2D.WIND_EVEN_ODD)
            val arc = buttonArc.float
            // The inner corners shrink by the ring width so they follow the outer curve, and the
            // radius is clamped at zero, e.g. arc 6 with width 8 gives square inner corners.
            val innerArc = (arc - thick).coerceAtLeast(0.0f)
            border.append(
                RoundRectangle2D.Float(
                    rect.x.toFloat(),
                    rect.y.toFloat(),
                    rect.width.toFloat(),
                    rect.height.toFloat(),
                    arc,
                    arc
                ),
                false
            )
            border.append(
                RoundRectangle2D.Float(
                    rect.x + thick,
                    rect.y + thick,
                    rect.width - thick * 2,
                    rect.height - thick * 2,
                    innerArc,
                    innerArc
                ),
                false
            )

            g2.fill(border)
        } finally {
            g2.dispose()
        }
    }

    /**
     * Left empty so no fill is ever drawn behind the button, pushed or not.
     */
    override fun paintLookBackground(g: Graphics, rect: Rectangle, color: Color) {}
}
