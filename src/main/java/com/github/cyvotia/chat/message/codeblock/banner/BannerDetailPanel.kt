/*
 * Stacks one BannerDetailItem per detail in a single column, each stretched horizontally, and
 * wraps the whole stack in a border drawn in the style's borderColor.
 */
package com.github.cyvotia.chat.message.codeblock.banner

import com.github.cyvotia.chat.message.NotificationStyle
import com.github.cyvotia.style.Style
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JPanel

/**
 * A panel that renders the banner details with a border and separators.
 */
class BannerDetailPanel(
    details: List<BannerDetail>,
    bannerStyle: NotificationStyle
) : JPanel() {
    init {
        layout = GridBagLayout()
        val gbc = GridBagConstraints()
        details.forEachIndexed { index, detail ->
            BannerDetailItem(detail, bannerStyle).also { item ->
                gbc.gridx = 0
                // Rows use even indices, so the third detail lands at gridy 4. The order of items
                // still follows the list.
                gbc.gridy = index * 2
                gbc.fill = GridBagConstraints.HORIZONTAL
                gbc.weightx = 1.0
                add(item, gbc)

                // Every item except the last gets the separator border, so no divider trails the
                // final item.
                if (index != details.lastIndex) {
                    item.border = Style.Borders.bannerDetailItemBorder
                }
            }
        }

        border = Style.Borders.bannerDetailPanelBorder(bannerStyle.borderColor)
    }
}
