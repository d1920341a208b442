/*
 * Defines a form field's components, value access and validation; focus defaults to
 * inputComponent.
 */
package com.github.cyvotia.agent.message.elicitation.components

import javax.swing.JComponent

interface FormField {
    val inputComponent: JComponent
    val containerComponent: JComponent

    fun getValue(): Any?
    fun setValue(value: Any?)
    fun validate(): List<String>
    fun requestFocus() {
        inputComponent.requestFocusInWindow()
    }
}
