/*
 * Provides a checkbox field for boolean properties. Its value is always the checkbox state and
 * never null, so the base required check can never fail.
 */
package com.github.cyvotia.agent.message.elicitation.components

import com.intellij.ui.components.JBCheckBox
import javax.swing.JComponent

class BooleanFormField(config: FieldConfig) : BaseFormField(config) {

    companion object : FormFieldHandler {
        /**
         * Matches only when the type entry equals the string boolean.
         */
        override fun canHandle(config: FieldConfig): Boolean {
            return config.propertyMap["type"] == "boolean"
        }

        override fun createField(config: FieldConfig): FormField {
            return BooleanFormField(config)
        }
    }

    /**
     * The default is applied only when it is an actual Boolean; a string such as "true" leaves the
     * box unchecked. Each click reruns validation.
     */
    private val checkBox = JBCheckBox().apply {
        val defaultValue = config.defaultValue
        if (defaultValue is Boolean) {
            isSelected = defaultValue
        }
        addActionListener {
            enableRealTimeValidation()
        }
    }

    override fun createInputComponent(): JComponent = checkBox

    override val inputComponent: JComponent
        get() = checkBox

    override fun getValue(): Any? = checkBox.isSelected

    override fun setValue(value: Any?) {
        // Null or any non-Boolean value unchecks the box.
        checkBox.isSelected = value as? Boolean ?: false
    }

    override fun validateInput(): List<String> {
        // Boolean fields don't need custom validation
        return emptyList()
    }
}
