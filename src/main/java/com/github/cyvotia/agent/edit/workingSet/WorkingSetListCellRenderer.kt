package com.github.cyvotia.agent.edit.workingSet

import java.awt.Component
import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * The rows of the working-set search list are components already, so each row renders itself;
 * only the selection background is applied, and the row is opaque only while selected.
 */
internal class WorkingSetListCellRenderer : ListCellRenderer<WorkingSetPopupSearchResultComponent> {
    override fun getListCellRendererComponent(
        list: JList<out WorkingSetPopupSearchResultComponent>,
        value: WorkingSetPopupSearchResultComponent,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean,
    ): Component {
        value.isOpaque = isSelected
        value.background = if (isSelected) list.selectionBackground else list.background
        return value
    }
}
