// Stand-in for the IntelliJ Platform: Cell, one component placed in a UI DSL row, with its alignment, gaps, listeners and validation, written from the plug-in's call sites.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import javax.swing.JComponent
import javax.swing.JToggleButton

interface Cell<out T : JComponent> {
    val component: T

    /** AlignX sets the horizontal placement, AlignY the vertical one, Align.FILL/CENTER both. */
    fun align(align: Align): Cell<T>

    /** This cell's column takes the spare width of the row. */
    fun resizableColumn(): Cell<T>

    fun applyToComponent(task: T.() -> Unit): Cell<T>

    /** Replaces the default gaps around the component. */
    fun customize(customGaps: UnscaledGaps): Cell<T>

    /** Puts a label in front of the component, in the same row. */
    fun label(label: String): Cell<T>

    fun enabled(isEnabled: Boolean): Cell<T>

    fun visible(isVisible: Boolean): Cell<T>

    /** Cells in the same group (within one panel tree) get the width of the widest of them. */
    fun widthGroup(group: String): Cell<T>

    fun comment(comment: String?): Cell<T>

    /** Called with the component whenever the user changes its value. */
    fun onChanged(listener: (component: T) -> Unit): Cell<T>

    /** Checked by [com.intellij.openapi.ui.DialogPanel.validateAll]; returns a problem or null. */
    fun validationOnApply(callback: ValidationInfoBuilder.(T) -> ValidationInfo?): Cell<T>
}

/** Receiver of validation callbacks: builds the problem attached to the validated component. */
class ValidationInfoBuilder(val component: JComponent) {
    fun error(message: String): ValidationInfo = ValidationInfo(message, component)

    fun warning(message: String): ValidationInfo = ValidationInfo(message, component).asWarning()
}

fun <T : JToggleButton> Cell<T>.selected(value: Boolean): Cell<T> {
    component.isSelected = value
    return this
}
