/*
 * Renders each cell by returning the RemoteAgentListItem itself after copying the list's font,
 * enabled state and selection colours onto it. The border depends on focus: focused and selected
 * cells use the focus-selected border, falling back to the focus border when that is null.
 */
package com.github.cyvotia.chat.input.agent

import com.github.cyvotia.style.Style
import javax.swing.JList
import javax.swing.ListCellRenderer

class RemoteAgentListCellRenderer : ListCellRenderer<RemoteAgentListItem> {
    override fun getListCellRendererComponent(
        list: JList<out RemoteAgentListItem>,
        value: RemoteAgentListItem,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): RemoteAgentListItem {
        // The item is changed in place, so it keeps the styling from the last time it was
        // rendered.
        return value.apply {
            font = list.font
            isEnabled = list.isEnabled

            if (isSelected) {
                foreground = list.selectionForeground
                background = list.selectionBackground
            } else {
                foreground = list.foreground
                background = list.background
            }

            border = if (cellHasFocus) {
                if (isSelected) {
                    Style.Borders.List.Cell.focusSelectedBorder ?: Style.Borders.List.Cell.focusBorder
                } else {
                    Style.Borders.List.Cell.focusBorder
                }
            } else {
                // Cells without focus always get the no-focus border, whether or not they are
                // selected.
                Style.Borders.List.Cell.noFocusBorder
            }
        }
    }
}
