package com.github.cyvotia.agent.chatMode.component

import com.intellij.openapi.ui.popup.ListSeparator
import com.intellij.ui.GroupedComboBoxRenderer
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil

import java.awt.Component

import javax.swing.JComponent
import javax.swing.JList

class ChatModeComboBoxRenderer : GroupedComboBoxRenderer<ChatModeItem>() {
    override fun getText(item: ChatModeItem): String = when (item) {
        is ChatModeItem.Action -> item.actionLink.text
        is ChatModeItem.Mode -> item.mode.name
    }

    override fun separatorFor(value: ChatModeItem): ListSeparator? =
        if (value.hasSeparatorAbove) ListSeparator() else null


    override fun getListCellRendererComponent(
        list: JList<out ChatModeItem>?,
        value: ChatModeItem,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): Component {
        val component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
        // Measured with the label font that is applied below, so padding matches the rendered
        // text.
        val fm = component.getFontMetrics(JBUI.Fonts.label())
        val referenceCharWidth = fm.charWidth('A')

        // Render all items with the same label font
        if (component is JComponent) {
            component.font = JBUI.Fonts.label()
        }

        // If this is the non-grouped renderer, there is no horizontal padding,
        // so delegate the job to the item component
        if (component is JComponent) {
            component.border = JBUI.Borders.empty()
        }

        // This delegates the grouped component
        val itemComponent: JComponent? = itemComponent
        if (itemComponent != null) {
            itemComponent.font = JBUI.Fonts.label()
            // Index -1 is the combo box's own display cell, not a popup row.
            if (index == -1) {
                // Item shown in the combo box itself gets no padding
                itemComponent.border = JBUI.Borders.empty()
            } else {
                // Popup rows get horizontal padding of 12 scaled pixels, or one 'A' width if that
                // is wider.
                val horizontalPadding = Math.max(JBUI.scale(12), referenceCharWidth)
                itemComponent.border = JBUI.Borders.empty(0, horizontalPadding)
            }
        }

        // Action links are rendered in link color on the renderer's background
        if (value is ChatModeItem.Action) {
            UIUtil.setForegroundRecursively(itemComponent, JBColor.BLUE)
            UIUtil.setBackgroundRecursively(component, background)
        }
        return component
    }
}
