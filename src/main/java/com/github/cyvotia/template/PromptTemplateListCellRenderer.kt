package com.github.cyvotia.template

import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.Component

import javax.swing.JList
import javax.swing.ListCellRenderer

/**
 * Shows each PromptTemplateListItemComponent itself as the cell, with the list's selection
 * colours on the selected row.
 */
class PromptTemplateListCellRenderer : ListCellRenderer<PromptTemplateListItemComponent> {
    override fun getListCellRendererComponent(
        list: JList<out PromptTemplateListItemComponent>,
        value: PromptTemplateListItemComponent,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean,
    ): Component {
        value.isOpaque = true
        value.border = JBUI.Borders.empty(2, 4)
        value.background = if (isSelected) UIUtil.getListSelectionBackground(true) else list.background
        return value
    }
}
