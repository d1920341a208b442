/*
 * Combines a top strip and a collapsible details panel in a two-row grid. The top strip's click
 * callback is toggleDetailBanner, which flips the details panel's visibility. It also switches the
 * chevron card between "right" (collapsed) and "down" (expanded). The details start hidden with
 * the chevron on "right". If the type has no style, the whole component hides and no details panel
 * is made.
 */
package com.github.cyvotia.chat.message.codeblock.banner

import java.awt.CardLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JPanel

/**
 * A banner component that displays a top banner and a details panel with more
 * information.
 */
class CodeBlockBannerComponent(
    val type: BannerType,
    val text: String,
    details: List<BannerDetail>
) : JPanel() {
    /**
     * Stays null when the type has no style in banners.
     */
    private var bannerDetailPanel: BannerDetailPanel? = null

    private val bannerTopComponent =
        BannerTopComponent(type, text, onClick = ::toggleDetailBanner)

    init {
        layout = GridBagLayout()

        val gbc = GridBagConstraints()

        val bannerStyle = banners[type]

        if (bannerStyle == null) {
            isVisible = false
        } else {
            bannerDetailPanel = BannerDetailPanel(details, bannerStyle).also {
                // Collapsed at start, so the chevron is set to "right" to match.
                it.isVisible = false
                (bannerTopComponent.bannerInformationPanel.iconPanel.layout as CardLayout)
                    .show(bannerTopComponent.bannerInformationPanel.iconPanel, "right")
            }

            gbc.gridx = 0
            gbc.gridy = 0
            gbc.fill = GridBagConstraints.BOTH
            gbc.weightx = 1.0
            gbc.weighty = 1.0
            add(bannerTopComponent, gbc)

            gbc.gridx = 0
            gbc.gridy = 1
            gbc.fill = GridBagConstraints.BOTH
            gbc.weightx = 1.0
            gbc.weighty = 1.0
            // Both rows carry weighty 1.0, so any extra vertical space is split between the top
            // strip and the details.
            add(bannerDetailPanel!!, gbc)
        }
    }

    /**
     * Toggles the visibility of the detail banner and updates the information
     * panel icon accordingly.
     */
    private fun toggleDetailBanner() {
        // Toggle visibility
        bannerDetailPanel?.let {
            // The chevron card shown below is chosen from this new visibility.
            it.isVisible = !it.isVisible
        }

        (bannerTopComponent.bannerInformationPanel.iconPanel.layout as CardLayout)
            .show(bannerTopComponent.bannerInformationPanel.iconPanel, if (bannerDetailPanel!!.isVisible) "down" else "right")

        // Revalidating lays the grid out again, so the details row appears or collapses after the
        // toggle.
        revalidate()
        repaint()
    }
}
