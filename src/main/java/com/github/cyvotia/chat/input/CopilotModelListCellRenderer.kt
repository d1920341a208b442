/*
 * Renders the model picker rows with one panel and two labels that are reused for every row. Each
 * call therefore first resets the text, detail, font and border that an earlier row may have left,
 * then styles the row. Header rows leave early with their caption look, and every other row falls
 * through to the selection colours.
 */
package com.github.cyvotia.chat.input

import com.github.cyvotia.style.Style
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Font
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

/**
 * Renders the model picker rows: header rows as small grey captions, models with their name and,
 * for premium models, the request multiplier ("1x") on the right.
 */
class CopilotModelListCellRenderer : ListCellRenderer<CopilotModelItem?> {
    private val nameLabel = JLabel()
    private val detailLabel = JLabel()
    private val panel = JPanel(BorderLayout()).apply {
        add(nameLabel, BorderLayout.CENTER)
        add(detailLabel, BorderLayout.EAST)
    }

    override fun getListCellRendererComponent(
        list: JList<out CopilotModelItem?>,
        value: CopilotModelItem?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean,
    ): Component {
        // Reset on every call, because the shared labels still hold the previous row's name,
        // detail text and bold header font.
        nameLabel.text = value?.toString().orEmpty()
        detailLabel.text = ""
        nameLabel.font = list.font
        panel.border = JBUI.Borders.empty(2, 6)

        // index -1 is the closed combo box itself, which shows only the name.
        if (value != null && index >= 0) {
            // Header rows are reached only inside the open popup, because index -1 is excluded
            // above.
            if (value.isSeparator) {
                nameLabel.font = list.font.deriveFont(Font.BOLD, list.font.size2D - 1f)
                nameLabel.foreground = Style.Colors.SECONDARY_TEXT
                panel.background = list.background
                panel.isOpaque = true
                return panel
            }
            // Only premium models get a detail, and an earlier row's multiplier was already
            // cleared above.
            value.model?.billing?.takeIf { it.isPremium }?.let { billing ->
                detailLabel.text = formatMultiplier(billing.multiplier)
            }
        }

        // A header is never painted as selected, even at index -1 where the early return above
        // does not apply.
        val selected = isSelected && value?.isSeparator != true
        // Transparent at index -1, so the closed combo box keeps its own background behind the
        // name.
        panel.isOpaque = index >= 0
        panel.background = if (selected) list.selectionBackground else list.background
        nameLabel.foreground = if (selected) list.selectionForeground else list.foreground
        detailLabel.foreground = Style.Colors.SECONDARY_TEXT
        return panel
    }

    /**
     * Whole numbers print without decimals: 1.0 gives "1x", while 0.33 keeps its fraction and
     * gives "0.33x".
     */
    private fun formatMultiplier(multiplier: Double): String =
        if (multiplier == Math.floor(multiplier)) "${multiplier.toLong()}x" else "${multiplier}x"
}
