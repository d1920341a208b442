/*
 * The top strip of a banner. It looks up the style for its type; if a style exists, it fills
 * itself with the style's background, draws a border in the style's border color and places the
 * information panel at its west edge. If no style exists, it hides itself.
 */
package com.github.cyvotia.chat.message.codeblock.banner

import com.github.cyvotia.style.Style
import java.awt.BorderLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import javax.swing.JPanel

/**
 * The top component of the banner that contains the informational panel and
 * optionally handles the click event to toggle the details panel.
 */
class BannerTopComponent(
    val type: BannerType,
    val text: String,
    onClick: () -> Unit = {}
) : JPanel(BorderLayout()) {
    // Built even when no style is found, so callers can always reach its iconPanel.
    val bannerInformationPanel = BannerInformationPanel(text, onClick)

    private val bannerStyle = banners[type]

    init {
        if (bannerStyle == null) {
            isVisible = false
        } else {
            background = bannerStyle.backgroundColor
            border = Style.Borders.bannerTopPanelBorder(bannerStyle.borderColor)

            add(bannerInformationPanel, BorderLayout.WEST)
        }
    }


    override fun paintComponent(g: Graphics) {
        // With a style, only a flat fill in the style background is painted; without one, the
        // default painting applies.
        if (bannerStyle != null) {
            val g2 = g.create() as Graphics2D
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g2.color = bannerStyle.backgroundColor
            g2.fillRect(0, 0, width, height)
            g2.dispose()
        } else {
            super.paintComponent(g)
        }
    }
}
