/*
 * A clickable header row that shows a chevron and the banner text, right-aligned with no gaps. A
 * single mouse adapter is attached to the panel and to every descendant, so hovering any part
 * highlights the panel and clicking any part calls onClick. The chevron panel holds two cards,
 * "down" and "right", which a caller switches through iconPanel's CardLayout. Painting fills a
 * rounded rectangle in the current background instead of calling the default paint.
 */
package com.github.cyvotia.chat.message.codeblock.banner

import com.github.cyvotia.CopilotIcons
import com.github.cyvotia.platform.utils.observability.GitHubLogger
import com.github.cyvotia.platform.utils.observability.Logger
import com.github.cyvotia.style.Style
import com.github.cyvotia.ui.component.inAllChildren
import com.intellij.ui.JBColor
import java.awt.CardLayout
import java.awt.FlowLayout
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * The informational panel that renders the banner text and toggles the
 * banner details panel when clicked.
 */
class BannerInformationPanel(
    text: String,
    onClick: () -> Unit = {},
    val log: Logger = GitHubLogger(BannerInformationPanel::class.java)
) : JPanel(FlowLayout(FlowLayout.RIGHT, 0, 0)) {

    // paintComponent compares the background with this color so that the tool window color can be
    // replaced by the warning background.
    private val toolWindowBackgroundColor: JBColor =
        JBColor.namedColor("ToolWindow.background")

    private val detailMouseAdapter = object : MouseAdapter() {
        override fun mouseEntered(e: MouseEvent?) {
            // On hover the panel becomes opaque and uses the warning border color as its fill. On
            // exit it goes back to the warning background and turns non-opaque.
            background = Style.Colors.Notification.warningBorder
            isOpaque = true
            revalidate()
            repaint()
        }

        override fun mouseExited(e: MouseEvent?) {
            background = Style.Colors.Notification.warningBackground
            isOpaque = false

            revalidate()
            repaint()
        }

        override fun mouseClicked(e: MouseEvent?) {
            onClick()
        }
    }

    val iconPanel = JPanel(CardLayout()).also {
        it.isOpaque = false
    }

    init {
        background = Style.Colors.Notification.warningBackground
        iconPanel.add(JLabel(CopilotIcons.ChevronDown), "down")
        iconPanel.add(JLabel(CopilotIcons.ChevronRight), "right")
        add(iconPanel)

        add(JLabel(text).also {
            it.border = Style.Borders.bannerInformationPanelBorder
        })


        addMouseListener(detailMouseAdapter)

        // The same adapter is added to every descendant, so entering or clicking the chevron or
        // the text label triggers the same hover and click handling as the panel itself.
        inAllChildren(this) {

            it.addMouseListener(detailMouseAdapter)
        }
    }

    override fun paintComponent(g: Graphics) {
        val g2 = g.create() as Graphics2D
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        // If the background has been set to the tool window color, it is switched back to the
        // warning background before the fill is drawn.
        if (toolWindowBackgroundColor == background) {
            background = Style.Colors.Notification.warningBackground
        }
        g2.color = background
        g2.fillRoundRect(0, 0, width, height, 6, 6) // Rounded rectangle with 6px corners
        g2.dispose()
    }
}
