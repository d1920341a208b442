/*
 * Builds the Swing component that draws each entry of a lookup list, choosing its look from the
 * runtime type of the value. Group and Action values reuse the label returned by
 * DefaultListCellRenderer, which is this renderer itself, so every call must reset its border and
 * text. LookupItem values get a new panel on each call: vertical when the id starts with
 * "resource:" or "template:", horizontal otherwise. In every custom panel, the selection flag
 * decides the background and the text colours. Any other value falls back to default rendering.
 */
package com.github.cyvotia.context

import com.github.cyvotia.context.group.Action
import com.github.cyvotia.context.group.Group
import com.intellij.ui.JBColor
import com.intellij.util.ui.JBUI
import java.awt.BorderLayout
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.DefaultListCellRenderer
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.UIManager

/**
 * Renderer for lookup list items (groups, actions, and context items)
 */
class LookupItemRenderer : DefaultListCellRenderer() {
    override fun getListCellRendererComponent(
        list: JList<*>?,
        value: Any?,
        index: Int,
        isSelected: Boolean,
        cellHasFocus: Boolean
    ): Component {
        // Branches are tested top to bottom, so a value that is a Group or Action never reaches
        // the LookupItem branch.
        return when (value) {
            is Group -> {
                // The cast holds because DefaultListCellRenderer extends JLabel and returns
                // itself, already coloured for the selection state; the same label instance is
                // shared by every Group and Action cell.
                val label = super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus
                ) as JLabel
                label.text = value.displayName
                label.icon = value.icon
                label.border = JBUI.Borders.empty(4, 8)
                label
            }

            is Action -> {
                val label = super.getListCellRendererComponent(
                    list, value, index, isSelected, cellHasFocus
                ) as JLabel
                label.text = value.displayName
                label.icon = value.icon
                
                // Special rendering for "All Open Files" with separator line
                if (value.javaClass.simpleName == "AddAllOpenFiles") {
                    // The special case is chosen by the class's simple name, so it applies only to
                    // a class named exactly AddAllOpenFiles.
                    val panel = JPanel(BorderLayout())
                    panel.isOpaque = true
                    // The panel paints the row background itself; with a null list both branches
                    // yield a null background.
                    panel.background = if (isSelected) list?.selectionBackground else list?.background
                    panel.border = JBUI.Borders.compound(
                        JBUI.Borders.customLine(JBColor.border(), 1, 0, 0, 0), // Top border line
                        JBUI.Borders.empty(6, 8, 4, 8) // Padding
                    )
                    // The shared label loses its padding, because the compound border on the panel
                    // supplies it, and the label turns transparent so the panel's background and
                    // top line show.
                    label.border = JBUI.Borders.empty()
                    label.isOpaque = false
                    panel.add(label, BorderLayout.CENTER)
                    panel
                } else {
                    // This reset is needed because the shared label may still carry the empty
                    // border from a previous AddAllOpenFiles cell.
                    label.border = JBUI.Borders.empty(4, 8)
                    label
                }
            }

            is LookupItem -> {
                // Check if this is an MCP item (resource or template)
                val isMcpItem = value.id?.startsWith("resource:") == true || 
                               value.id?.startsWith("template:") == true
                
                if (isMcpItem) {
                    // Vertical layout for MCP items
                    val panel = object : JPanel() {
                        init {
                            layout = BoxLayout(this, BoxLayout.Y_AXIS)
                        }
                        
                        // Caps the width at the list's visible width minus 20, or 380 when there
                        // is no list. For example, with a visible width of 300, content 500 wide
                        // shrinks to 280 while content 200 wide stays 200.
                        override fun getPreferredSize(): Dimension {
                            val preferredSize = super.getPreferredSize()
                            val availableWidth = list?.visibleRect?.width ?: list?.width ?: 400
                            val maxWidth = availableWidth - 20 // Leave some margin
                            preferredSize.width = minOf(preferredSize.width, maxWidth)
                            return preferredSize
                        }
                    }
                    panel.isOpaque = true
                    panel.background = if (isSelected) list?.selectionBackground else list?.background
                    panel.border = JBUI.Borders.empty(4, 8)
                    
                    // Create horizontal panel for name and icon
                    val namePanel = JPanel(BorderLayout())
                    namePanel.isOpaque = false
                    
                    // The icon sits at WEST, so it keeps its natural width while the name takes
                    // the remaining row.
                    val iconLabel = JLabel(value.icon)
                    iconLabel.border = JBUI.Borders.emptyRight(4)
                    namePanel.add(iconLabel, BorderLayout.WEST)
                    
                    val nameLabel = JLabel(value.displayName)
                    namePanel.add(nameLabel, BorderLayout.CENTER)
                    
                    // Create description label indented below the name
                    val descPanel = JPanel(BorderLayout())
                    descPanel.isOpaque = false
                    // The 18-pixel strut pushes the description right, so it starts indented under
                    // the name line.
                    descPanel.add(Box.createHorizontalStrut(18), BorderLayout.WEST) // Indent
                    
                    val descLabel = JLabel(value.description)
                    // The description is one point smaller than the label's default font.
                    descLabel.font = descLabel.font.deriveFont(Font.PLAIN, descLabel.font.size - 1f)
                    // When the row is not selected, the description uses the look-and-feel's
                    // disabled label colour to stay muted.
                    descLabel.foreground = if (isSelected) list?.selectionForeground else UIManager.getColor("Label.disabledForeground")
                    
                    // Allow the description to shrink horizontally
                    val prefSize = descLabel.preferredSize
                    // A zero minimum width lets BoxLayout shrink the description below its text
                    // width when the panel is capped. The minimum and maximum heights are fixed to
                    // the preferred height so the row does not stretch vertically.
                    descLabel.minimumSize = Dimension(0, prefSize.height)
                    descLabel.maximumSize = Dimension(Int.MAX_VALUE, prefSize.height)
                    
                    descPanel.add(descLabel, BorderLayout.CENTER)
                    
                    panel.add(namePanel)
                    panel.add(descPanel)
                    
                    // The tooltip keeps the full description readable when the label is cut short.
                    panel.toolTipText = value.description
                    
                    return panel
                } else {
                    // Horizontal layout for other items
                    // Create a dynamic panel that adjusts to list width
                    val panel = object : JPanel(BorderLayout()) {
                        // Applies the same width cap as the vertical layout: the visible width
                        // minus 20, or 380 without a list.
                        override fun getPreferredSize(): Dimension {
                            val preferredSize = super.getPreferredSize()
                            // Make panel width adapt to the list width
                            val availableWidth = list?.visibleRect?.width ?: list?.width ?: 400
                            val maxWidth = availableWidth - 20 // Leave some margin
                            preferredSize.width = minOf(preferredSize.width, maxWidth)
                            return preferredSize
                        }
                    }
                    panel.isOpaque = true
                    panel.background = if (isSelected) list?.selectionBackground else list?.background
                    panel.border = JBUI.Borders.empty(4, 8)

                    // Left side: icon
                    val iconLabel = JLabel(value.icon)
                    iconLabel.border = JBUI.Borders.emptyRight(4)
                    panel.add(iconLabel, BorderLayout.WEST)

                    // Center: name and description
                    val centerPanel = JPanel(BorderLayout())
                    centerPanel.isOpaque = false

                    val nameLabel = JLabel(value.displayName)
                    nameLabel.foreground = if (isSelected) list?.selectionForeground else list?.foreground
                    // The name at WEST keeps its full width, so any truncation from the width cap
                    // falls on the description in CENTER.
                    centerPanel.add(nameLabel, BorderLayout.WEST)

                    // A null description becomes empty, and the three leading spaces separate it
                    // from the name. For example, "Foo" renders as "   Foo".
                    val desc = value.description ?: ""
                    val descLabel = JLabel("   $desc")
                    descLabel.foreground = if (isSelected) list?.selectionForeground else UIManager.getColor("Label.disabledForeground")
                    
                    // Ensure description doesn't force panel to grow too wide
                    val prefSize = descLabel.preferredSize
                    descLabel.minimumSize = Dimension(0, prefSize.height)
                    descLabel.maximumSize = Dimension(Int.MAX_VALUE, prefSize.height)
                    centerPanel.add(descLabel, BorderLayout.CENTER)

                    panel.add(centerPanel, BorderLayout.CENTER)
                    panel.toolTipText = value.description
                    return panel
                }
            }

            else -> {
                // Other values get the default label, which shows their toString text.
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus)
            }
        }
    }
}
