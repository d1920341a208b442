/*
 * Lays out one banner detail in a two-column grid. The style's icon sits alone in column 0 and the
 * title fills column 1 of row 0. When a description is present, it goes beneath the title in row 1
 * with a muted foreground.
 */
package com.github.cyvotia.chat.message.codeblock.banner

import com.github.cyvotia.chat.message.NotificationStyle
import com.github.cyvotia.style.Style
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Component that renders a single banner detail item with an icon, title and description.
 */
class BannerDetailItem(detail: BannerDetail, bannerStyle: NotificationStyle) : JPanel() {

    init {
        layout = GridBagLayout()
        val gbc = GridBagConstraints()

        gbc.gridx = 0
        gbc.gridy = 0
        // Column 0 has no fill and no weight, so the icon keeps its natural size and all extra
        // width goes to column 1.
        gbc.fill = GridBagConstraints.NONE
        gbc.anchor = GridBagConstraints.WEST
        add(JLabel(bannerStyle.icon).also {
            it.border = Style.Borders.bannerDetailItemIconBorder
        }, gbc)

        gbc.gridx = 1
        gbc.gridy = 0
        gbc.fill = GridBagConstraints.BOTH
        gbc.weightx = 1.0
        add(JLabel(detail.title).also {
            it.font = com.github.cyvotia.ui.Font.large
            it.border = Style.Borders.bannerDetailItemTitleBorder
        }, gbc)

        // A null or empty description adds no second row, so the item shows only the icon and the
        // title.
        detail.description?.let {
            if (it.isNotEmpty()) {
                // The same constraints object is reused, so every field is set again here rather
                // than relying on what the title row left behind.
                gbc.gridx = 1
                gbc.gridy = 1
                gbc.fill = GridBagConstraints.BOTH
                gbc.weightx = 1.0
                // The html wrapper makes the label render the description as HTML instead of plain
                // text.
                add(JLabel("<html>${detail.description}</html>").also {
                    it.border = Style.Borders.bannerDetailItemDescriptionBorder
                    it.foreground =
                        JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
                }, gbc)
            }
        }
    }


}
