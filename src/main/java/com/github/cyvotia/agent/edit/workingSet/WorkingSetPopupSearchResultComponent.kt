/*
 * Renders one search hit as a horizontal row: the file icon, the file name, then the parent folder
 * path in a muted color that truncates from the left. The row's width is fixed at 415 px. Its
 * maximum size equals its preferred size, so a BoxLayout parent does not stretch it.
 */
package com.github.cyvotia.agent.edit.workingSet

import com.github.cyvotia.services.FileSearchResult
import com.github.cyvotia.ui.component.TruncateLeftLabel
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * As a data class, equality and hashCode depend only on result, so two rows wrapping equal results
 * compare equal.
 */
data class WorkingSetPopupSearchResultComponent(val result: FileSearchResult) :
                JPanel(BorderLayout()) {

        init {
                // Replaces the BorderLayout given to the constructor, so children line up left to
                // right in the order they are added.
                layout = BoxLayout(this, BoxLayout.X_AXIS)
                add(
                                JLabel(result.icon).apply {
                                        this.border = BorderFactory.createEmptyBorder(0, 5, 0, 5)
                                }
                )
                add(
                                JLabel(result.name).apply {
                                        this.border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
                                }
                )

                // A file with no parent gets no path label.
                result.file.parent?.let {
                        add(
                                        TruncateLeftLabel(it.presentableUrl).apply {
                                                foreground = JBColor.namedColor("Component.infoForeground", JBColor(Gray.x99, Gray.x78))
                                                // A preferred width of 0 makes the path use only
                                                // leftover space and truncate, instead of widening
                                                // the row.
                                                preferredSize = Dimension(0, this.preferredSize.height)
                                                this.border = BorderFactory.createEmptyBorder(0, 0, 0, 5)
                                        }
                        )
                }

                preferredSize = Dimension(415, preferredSize.height)
                maximumSize = this.preferredSize
                this.isOpaque = false
        }
}
