/*
 * Builds a JButton that paints its own rounded background in whatever color is currently set. The
 * mouse listener only swaps the background between the normal and hover colors, and the next
 * repaint shows the change. Font, text color, transparency and a fixed preferred height are set
 * once after construction.
 */
package com.github.cyvotia.util

import com.github.cyvotia.diff.DiffConstants
import com.intellij.util.ui.JBUI
import java.awt.Color
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JButton

/**
 * 按钮样式工具类
 *
 * 提供统一风格的按钮创建方法
 */
object ButtonUtils {

    // 按钮默认高度
    private const val STANDARD_LINE_HEIGHT = 18
    
    /**
     * 创建自定义样式的按钮
     *
     * @param text 按钮文本 (可为null)
     * @param icon 按钮图标 (可为null)
     * @param bgColor 背景色
     * @param hoverColor 悬停时的背景色
     * @param action 按钮点击时执行的操作
     * @param height 按钮高度，默认使用标准行高
     * @return 配置好的按钮
     */
    fun createButton(
        text: String? = null,
        icon: Icon? = null,
        bgColor: Color,
        hoverColor: Color,
        action: () -> Unit,
        height: Int = STANDARD_LINE_HEIGHT
    ): JButton {
        return object : JButton(text, icon) {
            override fun paintComponent(g: Graphics) {
                // Drawing goes through a copy of the graphics context so the antialiasing hint
                // stays local. The copy is disposed after the superclass paints text and icon on
                // top.
                val g2d = g.create() as Graphics2D
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2d.color = background
                // Uses the component's current height property, not the createButton parameter,
                // with 6-pixel corner arcs.
                g2d.fillRoundRect(0, 0, width, this.height, 6, 6)
                super.paintComponent(g2d)
                g2d.dispose()
            }
        }.apply {
            this.background = bgColor
            foreground = DiffConstants.Colors.BUTTON_TEXT_COLOR
            font = font.deriveFont(Font.BOLD, JBUI.scale(11).toFloat())
            isBorderPainted = false
            // Content-area filling and opacity are turned off so the look and feel does not paint
            // over the custom rounded fill.
            isContentAreaFilled = false
            isOpaque = false
            // Keeps the width computed from text and icon and only forces the height.
            preferredSize = Dimension(preferredSize.width, height)

            addActionListener { action() }

            // 添加悬停效果
            addMouseListener(object : MouseAdapter() {
                override fun mouseEntered(e: MouseEvent) {
                    background = hoverColor
                }

                override fun mouseExited(e: MouseEvent) {
                    background = bgColor
                }
            })
        }
    }
}
