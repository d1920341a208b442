// Stand-in for the IntelliJ Platform: Row, a line of cells in a UI DSL panel, written from the plug-in's call sites.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.components.ActionLink
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBPasswordField
import com.intellij.ui.components.JBTextField
import java.awt.event.ActionEvent
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.ListCellRenderer

interface Row {
    fun <T : JComponent> cell(component: T): Cell<T>

    fun label(text: String): Cell<JLabel>

    /** HTML text that wraps; links open in the browser. */
    fun text(text: String): Cell<JEditorPane>

    /** Smaller, greyed HTML text. */
    fun comment(comment: String): Cell<JEditorPane>

    fun icon(icon: Icon): Cell<JLabel>

    fun link(text: String, action: (ActionEvent) -> Unit): Cell<ActionLink>

    fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton>

    fun checkBox(text: String): Cell<JBCheckBox>

    fun textField(): Cell<JBTextField>

    fun passwordField(): Cell<JBPasswordField>

    fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>>

    /** A nested panel placed as one cell of this row. */
    fun panel(init: Panel.() -> Unit): Panel

    /** This row takes the spare height of the panel. */
    fun resizableRow(): Row

    fun enabled(isEnabled: Boolean): Row

    fun visible(isVisible: Boolean): Row
}
